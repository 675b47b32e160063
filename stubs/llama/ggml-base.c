/* Stand-in for libggml-base.so, the tensor library core of the bundled native LLM. LlamaBrain only
 * loads it (second in its chain); nothing calls into it, so the library is empty. */
typedef int ggml_base_stand_in;
