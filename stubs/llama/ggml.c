/* Stand-in for libggml.so, the tensor library front of the bundled native LLM. LlamaBrain only
 * loads it (fourth in its chain); nothing calls into it, so the library is empty. */
typedef int ggml_stand_in;
