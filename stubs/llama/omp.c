/* Stand-in for libomp.so, the OpenMP runtime of the bundled native LLM. LlamaBrain only loads it
 * (first in its chain); nothing calls into it, so the library is empty. */
typedef int omp_stand_in;
