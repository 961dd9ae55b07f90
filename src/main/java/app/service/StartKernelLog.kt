/*
 * Asks KernelBridge to start logging and discards whatever the call returns.
 */
package app.service

import app.kernel.KernelBridge

internal suspend fun startKernelLog() {
    KernelBridge.startLog()
}
