/* Stand-in for libggml-cpu.so, the CPU backend of the bundled native LLM. LlamaBrain only loads it
 * (third in its chain); nothing calls into it, so the library is empty. */
typedef int ggml_cpu_stand_in;
