/*
 * Forwards MainActivity's status and alert LiveData, plus a conflated refresh channel, as string
 * events through the scope; attach hooks up all three and detach removes them.
 */
package app.service

import androidx.lifecycle.Observer
import app.status.ServiceStatus
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import net.syvavel.app.MainActivity
import org.json.JSONObject

/**
 * "lifecycle": tells the Dart side each status change (its name), each alert (a JSON object with
 * type and message) and "logs" when the log changed.
 */
class LifecyclePlugin(private val scope: CoroutineScope) : FlutterPlugin {
    lateinit var channel: MethodChannel

    private val statusObserver = Observer<Any?> { send((it as ServiceStatus).name) }

    private val alertObserver = Observer<Any?> {
        // A null alert sends nothing.
        val alert = it as AlertEvent? ?: return@Observer
        send(JSONObject().put("type", alert.type.name).put("message", alert.message).toString())
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(binding.binaryMessenger, "net.nexgentechhub.app/lifecycle")
        val activity = MainActivity.instance
        // observeForever also delivers the current value at once, so a status that is already set
        // goes out on attach.
        activity.statusLiveData.observeForever(statusObserver)
        activity.alertLiveData.observeForever(alertObserver)
        // CONFLATED keeps only the newest request, so refreshes that pile up while a send is
        // pending become one "logs" event.
        val refresh = Channel<Boolean>(Channel.CONFLATED)
        activity.refreshChannel = refresh
        scope.launch {
            // The loop runs until the channel closes or the scope is cancelled.
            for (full in refresh) send("logs")
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val activity = MainActivity.instance
        activity.statusLiveData.removeObserver(statusObserver)
        activity.alertLiveData.removeObserver(alertObserver)
        activity.refreshChannel = null
    }

    private fun send(eventName: String) {
        // Each event gets its own launch, so sends do not wait on one another.
        scope.launch(block = EventSender(this, eventName, null) as suspend CoroutineScope.() -> Unit)
    }
}
