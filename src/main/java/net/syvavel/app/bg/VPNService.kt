/*
 * Builds an Android VPN interface and hands its packets to a native core through CoreBridge.
 * onStartCommand moves the status from Stopped to Starting and launches VpnStartTask.
 * startInternal reaches Started only after handleStart has configured the builder, established the
 * interface and passed the detached descriptor to CoreBridge.startTun. handleStart, stopInternal
 * and onDestroy share tunLock and tunEstablished, so the core tunnel is stopped at most once per
 * start. Any start failure broadcasts an error with code 1 and falls through to stopInternal.
 */
package net.syvavel.app.bg

import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.lifecycle.MutableLiveData
import app.access.AccessControlMode
import app.action.CallbackAction
import app.action.LazyInitializer
import app.bg.task.ErrorCallback
import app.bg.task.ConnectionOwnerLookup
import app.bg.task.ShowVpnStatusAndRefresh
import app.bg.task.ShowVpnStatusMessage
import app.bg.task.StopVpnService
import app.bg.task.VpnRevokeTask
import app.bg.task.VpnStartTask
import app.kernel2.ServiceStub
import app.monitor.NetworkMonitor
import app.receiver.StopReceiver
import app.reference.ServiceFunctionReference
import app.service.Prefs
import app.status.ServiceStatus
import app.util.IpPrefix
import app.util.getIpv4RouteAddress
import app.util.getIpv6RouteAddress
import app.util.parseIpPrefix
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.syvavel.app.core.CoreBridge
import net.syvavel.app.service.models.VpnOptions
import settings.ServiceSettings

class VPNService : VpnService() {
    
    companion object {
        private const val TAG = "MateVPNService"

        /**
         * Adds the routes supplied by [routes]; falls back to a default route
         * when none are available or adding them fails.
         */
        @JvmStatic
        fun addRoutes(builder: VpnService.Builder, routes: () -> List<IpPrefix>, fallback: String) {
            val routeList = runCatching { routes() }.getOrDefault(emptyList())
            if (routeList.isEmpty()) {
                builder.addRoute(fallback, 0)
                return
            }
            runCatching {
                for (route in routeList) {
                    builder.addRoute(route.address, route.prefixLength)
                }
            }.onFailure {
                builder.addRoute(fallback, 0)
            }
        }

        @JvmStatic
        fun dnsServerAddress(options: VpnOptions): String {
            if (options.dnsHijacking) {
                return "0.0.0.0"
            }
            val builder = StringBuilder("172.19.0.2")
            if (options.ipv6) {
                builder.append(",fdfe:dcba:9876::2")
            }
            return builder.toString()
        }
    }
    
    var receiverRegistered = false
    var tunEstablished = false
    /**
     * Starts as Stopped and gates onStartCommand; the binder shares it so clients see each
     * transition.
     */
    val status = MutableLiveData(ServiceStatus.Stopped)
    val binder = ServiceStub(status)
    @JvmField
    val networkMonitor = NetworkMonitor(this)
    val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.Main.immediate
    )
    
    val connectionMap = ConcurrentHashMap<Any, Any>()
    
    /**
     * Held across the tunEstablished update and the CoreBridge start and stop calls, so a stop
     * from stopInternal or onDestroy cannot interleave with startTun.
     */
    val tunLock = Any()
    val connectivityManager by lazy(LazyInitializer(this))
    
    val stopReceiver = StopReceiver(this, 2)

    fun handleStart(options: VpnOptions) {
        Log.d(
            TAG,
            "handleStart begin allowBypass=" + options.allowBypass + " systemProxy=" +
                options.systemProxy + " routeCount=" + options.routeAddress.size
        )
        val builder = Builder()
        val address = parseIpPrefix("172.19.0.1/30")
        builder.addAddress(address.address, address.prefixLength)
        addRoutes(builder, options::getIpv4RouteAddress, "0.0.0.0")
        if (options.ipv6) {
            // A failed IPv6 address parse or add is ignored, yet the IPv6 routes are still added.
            runCatching {
                val address6 = parseIpPrefix("fdfe:dcba:9876::1/126")
                builder.addAddress(address6.address, address6.prefixLength)
            }
            addRoutes(builder, options::getIpv6RouteAddress, "::")
        }
        builder.addDnsServer("172.19.0.2")
        if (options.ipv6) {
            builder.addDnsServer("fdfe:dcba:9876::2")
        }
        builder.setMtu(9000)
        val accessControlProps = options.accessControlProps
        // With access control off, only this app is excluded, so its own traffic stays outside the
        // tunnel.
        if (!accessControlProps.enable) {
            try {
                builder.addDisallowedApplication(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                // Package not installed; nothing to exclude
            }
        } else {
            when (accessControlProps.mode) {
                AccessControlMode.ACCEPT_SELECTED -> {
                    // This app's package is dropped from the allow list; an empty list adds
                    // nothing, which leaves every app, this one included, routed through the
                    // tunnel. Each mode uses only one of allowed or disallowed, as the builder
                    // rejects mixing them.
                    accessControlProps.acceptList.filter { it != packageName }.forEach { app ->
                        try {
                            builder.addAllowedApplication(app)
                        } catch (e: PackageManager.NameNotFoundException) {
                            // Skip packages that are not installed
                        }
                    }
                }
                AccessControlMode.REJECT_SELECTED -> {
                    (accessControlProps.rejectList + packageName).distinct().forEach { app ->
                        try {
                            builder.addDisallowedApplication(app)
                        } catch (e: PackageManager.NameNotFoundException) {
                            // Skip packages that are not installed
                        }
                    }
                }
            }
        }
        builder.setSession("\u661f\u94feVPN")
        // Non-blocking mode makes reads and writes on the descriptor return at once instead of
        // waiting.
        builder.setBlocking(false)
        val sdk = Build.VERSION.SDK_INT
        if (sdk >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        if (options.allowBypass) {
            builder.allowBypass()
        }
        // Points the system HTTP proxy at the local port with the bypass domains; like setMetered
        // it needs API 29, so older devices skip it.
        if (sdk >= Build.VERSION_CODES.Q && options.systemProxy) {
            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", options.port, options.bypassDomain))
        }
        // establish returns null when the app is not prepared for VPN or permission was revoked;
        // the exception lets startInternal report that.
        val descriptor = builder.establish()
            ?: throw IllegalStateException("VPN establishment was rejected by the system")
        Log.d(TAG, "VPN establish succeeded")
        // detachFd hands ownership of the raw descriptor to the core, so the ParcelFileDescriptor
        // no longer closes it.
        val detachFd = descriptor.detachFd()
        synchronized(tunLock) {
            // Set before startTun so the catch below also calls stopTun when startTun throws or
            // returns false; the exception is then rethrown to startInternal.
            tunEstablished = true
            try {
                // Function references handed to the core for socket protection and owner lookup
                val protectReference = ServiceFunctionReference(
                    1, this, VPNService::class.java, "protect", "protect(I)Z", 0, 0, 2
                )
                // With protectReference, binds this service's protect, resolveUid and
                // resolvePackage methods by name and JVM signature for the core to call; protect
                // is the VpnService call that keeps a socket out of the tunnel.
                val resolveUidReference = ConnectionOwnerLookup(
                    3, this, VPNService::class.java, "resolveUid",
                    "resolveUid(ILjava/net/InetSocketAddress;Ljava/net/InetSocketAddress;)I", 0, 0
                )
                val resolvePackageReference = ServiceFunctionReference(
                    1, this, VPNService::class.java, "resolvePackage",
                    "resolvePackage(I)Ljava/lang/String;", 0, 0, 3
                )
                val stack = options.stack
                val tunAddresses = StringBuilder("172.19.0.1/30")
                if (options.ipv6) {
                    tunAddresses.append(",fdfe:dcba:9876::1/126")
                }
                val started = CoreBridge.startTun(
                    detachFd,
                    protectReference,
                    resolveUidReference,
                    resolvePackageReference,
                    stack,
                    tunAddresses.toString(),
                    dnsServerAddress(options)
                )
                Log.d(TAG, "CoreBridge.startTun result=$started fd=$detachFd")
                if (!started) {
                    throw IllegalStateException("Core rejected the tun file descriptor")
                }
            } catch (e: Exception) {
                Log.e(TAG, "handleStart failed after establish", e)
                if (tunEstablished) {
                    CoreBridge.stopTun()
                    tunEstablished = false
                }
                throw e
            }
        }
    }

    suspend fun startInternal() {
        runCatching {
            // Missing options fail early and take the same error path as later failures.
            val options = ServiceSettings.vpnOptions
                ?: throw IllegalArgumentException("VPN options are missing")
            Log.d(
                TAG,
                "startInternal begin profile=" + Prefs.profileName() + " port=" + options.port +
                    " stack=" + options.stack + " ipv6=" + options.ipv6
            )
            Prefs.setServiceRunning(true)
            val profile = Prefs.profileName()
            val profileLabel = if (profile.isBlank()) "\u661f\u94feVPN" else profile
            binder.broadcast(CallbackAction())
            // The starting message is shown before the tun is built; Started is posted only after
            // handleStart returns.
            withContext(Dispatchers.Main, ShowVpnStatusMessage(this, profileLabel, null) as suspend CoroutineScope.() -> Unit)
            handleStart(options)
            Log.d(TAG, "startInternal handleStart completed")
            status.postValue(ServiceStatus.Started)
            withContext(Dispatchers.Main, ShowVpnStatusAndRefresh(this, profileLabel, null) as suspend CoroutineScope.() -> Unit)
        }.onFailure { e ->
            Log.e(TAG, "startInternal failed", e)
            // Broadcast with code 1 before stopInternal tears down whatever was set up.
            binder.broadcast(ErrorCallback(e, 1))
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
        // Locked so it cannot interleave with handleStart or onDestroy; stopTun runs only while
        // the flag is still set.
        synchronized(tunLock) {
            if (tunEstablished) {
                CoreBridge.stopTun()
                tunEstablished = false
            }
        }
        status.postValue(ServiceStatus.Stopped)
        withContext(Dispatchers.Main, StopVpnService(this, null) as suspend CoroutineScope.() -> Unit)
    }
    
    override fun onBind(intent: Intent): IBinder? {
        // VpnService 系统绑定检查
        if (intent.action == SERVICE_INTERFACE) {
            return super.onBind(intent)
        }
        return binder
    }
    
    override fun onDestroy() {
        networkMonitor.stop()
        if (receiverRegistered) {
            unregisterReceiver(stopReceiver)
            receiverRegistered = false
        }
        
        synchronized(tunLock) {
            if (tunEstablished) {
                CoreBridge.stopTun()
                tunEstablished = false
            }
        }
        
        // Scope and binder teardown come after the tunnel is stopped, and Stopped is posted last.
        scope.cancel()
        binder.statusLiveData.removeObserver(binder.statusObserver)
        binder.scope.cancel()
        binder.callbacks.kill()
        status.postValue(ServiceStatus.Stopped)
        super.onDestroy()
    }
    
    override fun onRevoke() {
        // VPN 被其他应用或系统撤销
        scope.launch { VpnRevokeTask(this@VPNService).run() }
    }
    
    override fun onLowMemory() {
        CoreBridge.forceGC()
        super.onLowMemory()
    }
    
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val currentStatus = status.value
        if (currentStatus != ServiceStatus.Stopped) {
            Log.d(TAG, "onStartCommand ignored because status=$currentStatus")
            return START_NOT_STICKY
        }
        
        Log.d(TAG, "onStartCommand accepted startId=$startId")
        // Set synchronously so a repeated start command is ignored while the start task runs; the
        // receiver is registered before launching, so close or reload broadcasts arrive during
        // startup.
        status.value = ServiceStatus.Starting
        
        if (!receiverRegistered) {
            val filter = IntentFilter()
            filter.addAction("net.syvavel.app.SERVICE_CLOSE")
            filter.addAction("net.syvavel.app.sfa.SERVICE_RELOAD")
            ContextCompat.registerReceiver(this, stopReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
        
        scope.launch { VpnStartTask(this@VPNService).run() }
        return START_NOT_STICKY
    }

}
