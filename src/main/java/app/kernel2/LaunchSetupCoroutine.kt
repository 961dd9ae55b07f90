/*
 * Runs AwaitSetupCoroutine on the IO dispatcher, keeping a blocking pending() call off the
 * caller's thread.
 */
package app.kernel2

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LaunchSetupCoroutine(
    private val connection: KernelConnection,
) {
    suspend fun run(): Any? {
        return withContext(Dispatchers.IO) {
            AwaitSetupCoroutine(connection).run()
        }
    }
}
