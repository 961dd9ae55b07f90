/*
 * Runs a bound Android service that drives a proxy session through a LiveData status shared with
 * its ServiceStub binder. onStartCommand accepts a start only while the status is Stopped. It then
 * sets Starting, registers the stop receiver and launches ProxyStartTask on the main-thread scope.
 * startInternal marks the service running, notifies callbacks, shows the status messages and posts
 * Started; on any failure it broadcasts the error and calls stopInternal. stopInternal and
 * onDestroy each undo the receiver registration and post Stopped.
 */
package net.syvavel.app.bg

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.action.CallbackAction
import app.bg.task.ErrorCallback
import app.bg.task.ProxyStartTask
import app.bg.task.ShowStatusAndRefresh
import app.bg.task.ShowStatusMessage
import app.bg.task.StopProxyService
import app.kernel2.ServiceStub
import app.monitor.NetworkMonitor
import app.receiver.StopReceiver
import app.service.Prefs
import app.status.ServiceStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProxyService : Service() {
    
    companion object {
        private const val TAG = "MateProxyService"
    }
    
    /**
     * Starts as Stopped and acts as the start gate; the same LiveData is passed to the binder, so
     * bound clients see each transition.
     */
    val status = MutableLiveData(ServiceStatus.Stopped)
    val binder = ServiceStub(status)
    @JvmField
    val networkMonitor = NetworkMonitor(this)
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, and Main.immediate runs
     * launched work at once when already on the main thread.
     */
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate
    )
    
    val stopReceiver = StopReceiver(this, 1)
    /**
     * Lets onDestroy and stopInternal unregister the receiver at most once, since unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    var receiverRegistered = false
    
    override fun onBind(intent: Intent): IBinder {
        return binder
    }
    
    override fun onDestroy() {
        networkMonitor.stop()
        if (receiverRegistered) {
            unregisterReceiver(stopReceiver)
            receiverRegistered = false
        }
        scope.cancel()
        // Binder teardown follows the service scope: its status observer is removed, its scope
        // cancelled and its callback list killed, with Stopped posted last.
        binder.statusLiveData.removeObserver(binder.statusObserver)
        binder.scope.cancel()
        binder.callbacks.kill()
        status.postValue(ServiceStatus.Stopped)
        super.onDestroy()
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val currentStatus = status.value
        if (currentStatus != ServiceStatus.Stopped) {
            Log.d(TAG, "onStartCommand ignored because status=$currentStatus")
            return START_NOT_STICKY
        }
        
        Log.d(TAG, "onStartCommand accepted startId=$startId")
        // Set synchronously rather than posted, so a start command arriving right after sees
        // Starting and is ignored.
        status.value = ServiceStatus.Starting
        
        if (!receiverRegistered) {
            val filter = IntentFilter()
            filter.addAction("net.syvavel.app.SERVICE_CLOSE")
            filter.addAction("net.syvavel.app.sfa.SERVICE_RELOAD")
            ContextCompat.registerReceiver(this, stopReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
        
        scope.launch { ProxyStartTask(this@ProxyService).run() }
        return START_NOT_STICKY
    }
    
    suspend fun startInternal() {
        runCatching {
            Log.d(TAG, "startInternal begin profile=" + Prefs.profileName())
            Prefs.setServiceRunning(true)
            val profile = Prefs.profileName()
            val profileLabel = if (profile.isBlank()) "\u661f\u94feVPN" else profile
            binder.broadcast(CallbackAction())
            withContext(Dispatchers.Main, ShowStatusMessage(this, profileLabel, null) as suspend CoroutineScope.() -> Unit)
            // Started is published only after the starting message is shown.
            status.postValue(ServiceStatus.Started)
            Log.d(TAG, "startInternal completed")
            withContext(Dispatchers.Main, ShowStatusAndRefresh(this, profileLabel, null) as suspend CoroutineScope.() -> Unit)
        }.onFailure { e ->
            Log.e(TAG, "startInternal failed", e)
            // Any exception above, including from the message tasks, is broadcast with code 0, and
            // stopInternal then leaves the status at Stopped.
            binder.broadcast(ErrorCallback(e, 0))
            stopInternal()
        }
    }
    
    suspend fun stopInternal() {
        Prefs.setServiceRunning(false)
        networkMonitor.stop()
        if (receiverRegistered) {
            unregisterReceiver(stopReceiver)
            receiverRegistered = false
        }
        status.postValue(ServiceStatus.Stopped)
        withContext(Dispatchers.Main, StopProxyService(this, null) as suspend CoroutineScope.() -> Unit)
    }
}
