/*
 * Ties one poll job to the event stream: listen stores the sink and starts pollStats, while cancel
 * and detach clear the sink and stop the job.
 */
package app.service

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * "stats": while the Dart side listens, streams the traffic maps of pollStats.
 */
class StatsPlugin(private val scope: CoroutineScope) : FlutterPlugin, EventChannel.StreamHandler {
    /**
     * Set to null on cancel, so a reader must check it before each send.
     */
    var eventSink: EventChannel.EventSink? = null
    private var job: Job? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        EventChannel(binding.binaryMessenger, "net.nexgentechhub.app/stats").setStreamHandler(this)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        onCancel(null)
    }

    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        // The poll loop never sleeps, so it runs off the main thread and posts each map back.
        job = scope.launch(Dispatchers.Default) { pollStats(this, this@StatsPlugin) }
    }

    /**
     * Works when no job was started, since job may be null; detach calls it the same way.
     */
    override fun onCancel(arguments: Any?) {
        eventSink = null
        // job keeps its reference after cancel; the next listen replaces it.
        job?.cancel()
    }
}
