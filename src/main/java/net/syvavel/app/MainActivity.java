/*
 * Hosts the Flutter UI and serves as the ServiceListener for the background service. Configuring
 * the engine rebinds the kernel connection with an intent built by a blocking coroutine, then adds
 * the plugin set. Status and alert callbacks feed two LiveData fields, and log messages fill a
 * bounded list and signal refreshChannel when it is set. requestStart checks notification
 * permission on API 33 and above, and onRequestPermissionsResult either retries the start or
 * reports Stopped with an alert.
 */
package net.syvavel.app;

import app.callbacks.ResultCallback;

import kotlin.jvm.internal.Intrinsics;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import androidx.lifecycle.LifecycleCoroutineScope;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.MutableLiveData;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;

import kotlinx.coroutines.channels.Channel;

import java.util.LinkedList;
import java.util.List;

import app.binder.ServiceBinder;

import app.service.AlertEvent;
import app.service.FlutterLogsPlugin;
import app.service.StartKernelLogKt;
import app.service.LifecyclePlugin;
import app.service.ProxyPlugin;
import app.service.StatsPlugin;
import app.service.Prefs;
import app.service.ServiceLauncher;
import app.service.ServicePlugin;
import app.service.VpnPlugin;

import app.bg.task.ServiceListener;

import app.kernel2.KernelConnection;
import app.kernel2.LaunchSetupCoroutine;

import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.FlutterFragmentActivity;

import app.status.AlertType;
import app.status.ServiceStatus;

import io.flutter.embedding.engine.FlutterEngine;

import io.flutter.embedding.engine.plugins.PluginRegistry;

import io.flutter.embedding.engine.plugins.util.GeneratedPluginRegister;

public final class MainActivity extends FlutterFragmentActivity implements ServiceListener {
    public static MainActivity instance;
    public Channel refreshChannel;
    /**
     * Its serviceConnection field is the KernelConnection that configureFlutterEngine binds and
     * onDestroy unbinds.
     */
    public final ServiceBinder connection = new ServiceBinder(this, this, true);
    /**
     * Registered during construction, which keeps it ahead of the STARTED state that
     * registerForActivityResult requires.
     */
    public final ActivityResultLauncher permissionLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ResultCallback(this));
    /**
     * onMessage keeps this at 301 entries at most: at 301 the oldest is dropped to 300 before the
     * append brings it back to 301.
     */
    public final LinkedList messages = new LinkedList();
    public final MutableLiveData statusLiveData = new MutableLiveData(ServiceStatus.Stopped);
    public final MutableLiveData alertLiveData = new MutableLiveData(null);

    /**
     * Pairs the alert with the current status, using Stopped when the LiveData holds null;
     * setValue must be called on the main thread.
     */
    public static void postAlert(MainActivity activity, AlertType type, String message) {
        ServiceStatus status = (ServiceStatus) activity.statusLiveData.getValue();
        if (status == null) {
            status = ServiceStatus.Stopped;
        }
        activity.alertLiveData.setValue(new AlertEvent(status, type, message));
    }

    public final void requestStart() {
        Log.d("ANDROID/MyActivity", "startService requested mode=".concat(Prefs.mode()));
        // On API 33 and above with notifications off, the start is deferred: the permission
        // request goes out with code 1010 and a grant calls requestStart again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!((NotificationManager) Application.notificationManager.getValue()).areNotificationsEnabled()) {
                Log.d("ANDROID/MyActivity", "notification permission missing");
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.POST_NOTIFICATIONS"}, 1010);
                return;
            }
        }
        LifecycleCoroutineScope scope = LifecycleOwnerKt.getLifecycleScope(this);
        // ServiceLauncher runs on the IO dispatcher inside the lifecycle scope, so the launch is
        // cancelled if the activity is destroyed first.
        BuildersKt.launch(scope, Dispatchers.getIO(), CoroutineStart.DEFAULT, (s, c) -> new ServiceLauncher(this).launch(c));
    }

    @Override
    public final void onMessages(List list) {
        Intrinsics.checkNotNullParameter(list, "messages");
        this.messages.clear();
        this.messages.addAll(list);
        Channel channel = this.refreshChannel;
        if (channel != null) {
            // offer does not suspend; TRUE signals a full replacement, while onMessage offers
            // FALSE for one appended line.
            channel.offer(Boolean.TRUE);
        }
    }

    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        PluginRegistry flutterPlugins = flutterEngine.pluginRegistry;
        FlutterFragment fragment = this.flutterFragment;
        if (fragment == null) {
            fragment = (FlutterFragment) getSupportFragmentManager().findFragmentByTag("flutter_fragment");
        }
        // Generated plugins are registered when no fragment is found or its engine was not
        // supplied by the host; a host-supplied engine skips this step.
        if (fragment == null || !fragment.delegate.isFlutterEngineFromHost) {
            GeneratedPluginRegister.registerGeneratedPlugins(flutterEngine);
        }
        instance = this;
        KernelConnection kernelConnection = this.connection.serviceConnection;
        Context context = kernelConnection.context;
        // Unbinding first keeps a repeated configure from leaving a second binding; the
        // IllegalArgumentException thrown when nothing is bound is ignored.
        try {
            context.unbindService(kernelConnection);
        } catch (IllegalArgumentException e) {
        }
        Intent intent;
        try {
            // runBlocking holds the main thread until LaunchSetupCoroutine yields the bind intent;
            // an interrupt is rethrown as IllegalStateException.
            intent = (Intent) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> new LaunchSetupCoroutine(kernelConnection).run(c));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        context.bindService(intent, kernelConnection, Context.BIND_AUTO_CREATE);
        flutterPlugins.add(new LifecyclePlugin(LifecycleOwnerKt.getLifecycleScope(this)));
        flutterPlugins.add(new VpnPlugin());
        flutterPlugins.add(new ProxyPlugin());
        flutterPlugins.add(new FlutterLogsPlugin());
        flutterPlugins.add(new StatsPlugin(LifecycleOwnerKt.getLifecycleScope(this)));
        flutterPlugins.add(new ServicePlugin());
    }

    @Override
    public final void onAlert(AlertType type, String message) {
        Log.e("ANDROID/MyActivity", "onServiceAlert type=" + type + " message=" + message);
        postAlert(this, type, message);
    }

    @Override
    public final void onMessage(String message) {
        if (this.messages.size() > 300) {
            this.messages.removeFirst();
        }
        // String.valueOf turns a null message into the text null rather than storing null.
        this.messages.addLast(String.valueOf(message));
        Channel channel = this.refreshChannel;
        if (channel != null) {
            channel.offer(Boolean.FALSE);
        }
    }

    @Override
    public final void onStatusChanged(ServiceStatus status) {
        Log.d("ANDROID/MyActivity", "onServiceStatusChanged status=" + status);
        postServiceStatus(status);
        // The kernel log starts only once the service reports Started and the experimental kernel
        // preference is on.
        if (status == ServiceStatus.Started && Prefs.prefs().getBoolean("flutter.experimental_flclash_kernel_enabled", false)) {
            // The launch adds no context, so it inherits the lifecycle scope's dispatcher, and a
            // new kernel-log launch happens on each Started report.
            BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> StartKernelLogKt.startKernelLog(c));
        }
    }

    @Override
    public final void onDestroy() {
        KernelConnection kernelConnection = this.connection.serviceConnection;
        try {
            kernelConnection.context.unbindService(kernelConnection);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        // 1010 must match the request code used in requestStart. An empty result means the request
        // was cancelled.
        if (requestCode == 1010) {
            // Denial posts Stopped and raises a RequestNotificationPermission alert with a null
            // message; a grant re-enters requestStart, which repeats the notification check.
            if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                postServiceStatus(ServiceStatus.Stopped);
                onAlert(AlertType.RequestNotificationPermission, null);
            } else {
                requestStart();
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public final void postServiceStatus(ServiceStatus status) {
        Log.d("ANDROID/MyActivity", "postServiceStatus status=" + status);
        this.statusLiveData.setValue(status);
    }
}
