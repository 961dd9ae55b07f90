/*
 * Process-wide application class that keeps a static reference to itself and exposes lazily
 * created coroutine scopes and the NotificationManager. attachBaseContext publishes the instance
 * before onCreate, and onCreate touches Plugins and registers a receiver for package-added
 * broadcasts.
 */
package net.syvavel.app;

import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;

import app.access.Plugins;

import app.bg.task.PackageAddedReceiver;

import app.init.Initializer;

import kotlin.Lazy;
import kotlin.LazyKt;

public final class Application extends android.app.Application {
    public static Application instance;
    public static final Lazy ioScope;
    public static final Lazy mainScope;
    public static final Lazy unconfinedScope;
    public static final Lazy defaultScope;
    /**
     * Reads instance on first access, so it must not be read before attachBaseContext has run.
     */
    public static final Lazy notificationManager = LazyKt.lazy(() -> instance.getSystemService(NotificationManager.class));

    static {
        // Each scope is built on first getValue from an Initializer given its own int.
        ioScope = LazyKt.lazy(new Initializer(1));
        mainScope = LazyKt.lazy(new Initializer(2));
        defaultScope = LazyKt.lazy(new Initializer(3));
        unconfinedScope = LazyKt.lazy(new Initializer(4));
    }

    @Override
    public final void attachBaseContext(Context context) {
        super.attachBaseContext(context);
        instance = this;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        Plugins.instance.getClass();
        PackageAddedReceiver receiver = new PackageAddedReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addDataScheme("package");
        registerReceiver(receiver, filter);
    }
}
