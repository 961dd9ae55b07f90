/*
 * Returns whatever the connection's pending() call yields, unchanged.
 */
package app.kernel2

class AwaitSetupCoroutine(
    private val connection: KernelConnection,
) {
    suspend fun run(): Any? {
        return connection.pending()
    }
}
