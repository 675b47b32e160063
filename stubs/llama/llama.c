/* Stand-in for libllama.so, the model runtime of the bundled native LLM. LlamaBrain only loads it
 * (fifth in its chain); nothing calls into it, so the library is empty. */
typedef int llama_stand_in;
