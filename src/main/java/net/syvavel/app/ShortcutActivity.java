package net.syvavel.app;

import shortcutflags.ShortcutFlags;

import shortcuts.ShortcutCompat;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import kotlinx.coroutines.BuildersKt;

import io.flutter.plugin.platform.PlatformViewShortcuts;

import app.binder.ServiceBinder;

import app.service.ServiceConfig;

import app.bg.task.ServiceListener;

import app.kernel2.KernelConnection;
import app.kernel2.LaunchSetupCoroutine;

import app.status.ServiceStatus;

import platform.Platform;

/**
 * Activity with no UI of its own. It either answers a launcher's create-shortcut request or, when
 * opened from the shortcut, binds to the service and acts on the status it reports.
 */
public final class ShortcutActivity extends Activity implements ServiceListener {
    public final ServiceBinder connection = new ServiceBinder(this, this, false);

    /**
     * Ordinal 0 passes an intent for the configured service class to Platform.startActivity.
     * Ordinal 2 broadcasts SERVICE_CLOSE restricted to this package, and any other status does
     * nothing. The activity always finishes afterwards.
     */
    @Override
    public final void onStatusChanged(ServiceStatus status) {
        int ordinal = status.ordinal();
        if (ordinal != 0) {
            if (ordinal == 2) {
                Application application = Application.instance;
                Application application2 = Platform.application();
                application2.sendBroadcast(new Intent("net.syvavel.app.SERVICE_CLOSE").setPackage(Platform.application().getPackageName()));
            }
        } else {
            Application application3 = Application.instance;
            Application application4 = Platform.application();
            Class cls = ServiceConfig.serviceClass();
            Intent intent = new Intent(application4, (Class<?>) cls);
            Platform.startActivity(Platform.application(), intent);
        }
        finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The launcher expects a result intent describing the shortcut; this path never binds to
        // the service.
        if (Intrinsics.areEqual(getIntent().getAction(), "android.intent.action.CREATE_SHORTCUT")) {
            Intent[] intentArr = {new Intent(this, (Class<?>) ShortcutActivity.class).setAction("android.intent.action.MAIN")};
            PorterDuff.Mode defaultTintMode = IconCompat.DEFAULT_TINT_MODE;
            IconCompat createWithResource = IconCompat.createWithResource(getResources(), getPackageName(), 2131492864);
            String string = getString(2131558463);
            // An empty label or a missing intent is rejected before any shortcut is built.
            if (TextUtils.isEmpty(string)) {
                throw new IllegalArgumentException("Shortcut must have a non-empty label");
            }
            if (intentArr.length == 0) {
                throw new IllegalArgumentException("Shortcut must have an intent");
            }
            Intent intent;
            // API 26+ asks ShortcutManager for the result intent; older versions start from an
            // empty intent.
            if (Build.VERSION.SDK_INT >= 26) {
                ShortcutManager systemService = getSystemService(ShortcutManager.class);
                ShortcutCompat.prepare();
                ShortcutInfo.Builder intents = ShortcutCompat.newBuilder(this).setShortLabel(string).setIntents(intentArr);
                ShortcutCompat.setIcon(intents, createWithResource.toIcon(this));
                if (!TextUtils.isEmpty(null)) {
                    ShortcutCompat.setLongLabel(intents);
                }
                if (!TextUtils.isEmpty(null)) {
                    ShortcutCompat.setDisabledMessage(intents);
                }
                ShortcutCompat.setCategories(intents);
                // From API 29 the builder is marked single-activity. Below that, a long-lived flag
                // of false goes into the extras instead.
                if (Build.VERSION.SDK_INT >= 29) {
                    PlatformViewShortcuts.setSingleActivity(intents);
                } else {
                    PersistableBundle persistableBundle = new PersistableBundle();
                    persistableBundle.putBoolean("extraLongLived", false);
                    ShortcutCompat.setExtras(intents, persistableBundle);
                }
                if (Build.VERSION.SDK_INT >= 33) {
                    ShortcutFlags.setLongLived(intents);
                }
                intent = systemService.createShortcutResultIntent(intents.build());
            } else {
                intent = null;
            }
            if (intent == null) {
                intent = new Intent();
            }
            // The legacy extras are added even to the ShortcutManager result, so launchers that
            // read them also work. The legacy intent extra takes the last intent of the array.
            intent.putExtra("android.intent.extra.shortcut.INTENT", intentArr[intentArr.length - 1]).putExtra("android.intent.extra.shortcut.NAME", string.toString());
            // Refresh the resource id of a resource icon in case it changed since the icon was created
            if (createWithResource.mType == 2 && createWithResource.mObj1 != null) {
                String str = (String) createWithResource.mObj1;
                if (str.contains(":")) {
                    // Resource names have the form package:type/name. For example,
                    // "pkg:drawable/icon" gives package "pkg", type "drawable" and name "icon".
                    String split = str.split(":", -1)[1];
                    String str2 = split.split("/", -1)[0];
                    String str3 = split.split("/", -1)[1];
                    String str4 = str.split(":", -1)[0];
                    // Names carrying this marker cannot be resolved, so the stored id is kept.
                    if ("0_resource_name_obfuscated".equals(str3)) {
                        Log.i("IconCompat", "Found obfuscated resource, not trying to update resource id for it");
                    } else {
                        String resPackage = createWithResource.getResPackage();
                        // System resources serve the "android" package; any other package is
                        // looked up through PackageManager.
                        Resources resourcesForApplication = "android".equals(resPackage) ? Resources.getSystem() : null;
                        if (resourcesForApplication == null) {
                            PackageManager packageManager = getPackageManager();
                            try {
                                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(resPackage, 8192);
                                if (applicationInfo != null) {
                                    resourcesForApplication = packageManager.getResourcesForApplication(applicationInfo);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e("IconCompat", "Unable to find pkg=" + resPackage + " for icon", e);
                                resourcesForApplication = null;
                            }
                        }
                        int identifier = resourcesForApplication.getIdentifier(str3, str2, str4);
                        // The stored id is replaced only when the lookup returns a different one.
                        if (createWithResource.mInt1 != identifier) {
                            Log.i("IconCompat", "Id has changed for " + resPackage + " " + str);
                            createWithResource.mInt1 = identifier;
                        }
                    }
                }
            }
            // Type 1 passes a bitmap and type 2 a resource reference. Type 5 is an adaptive bitmap
            // converted to a legacy icon, and any other type is rejected.
            int i = createWithResource.mType;
            if (i == 1) {
                Bitmap bitmap = (Bitmap) createWithResource.mObj1;
                intent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
            } else if (i == 2) {
                try {
                    intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(createPackageContext(createWithResource.getResPackage(), 0), createWithResource.mInt1));
                } catch (PackageManager.NameNotFoundException e2) {
                    throw new IllegalArgumentException("Can't find package " + createWithResource.mObj1, e2);
                }
            } else if (i != 5) {
                throw new IllegalArgumentException("Icon type not supported for intent shortcuts");
            } else {
                Bitmap bitmap = IconCompat.createLegacyIconFromAdaptiveIcon((Bitmap) createWithResource.mObj1, true);
                intent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
            }
            // -1 is RESULT_OK, which tells the launcher the shortcut was created.
            setResult(-1, intent);
            finish();
        } else {
            KernelConnection kernelConnection = (KernelConnection) this.connection.serviceConnection;
            kernelConnection.getClass();
            // runBlocking holds the main thread until setup returns the bind intent.
            Intent intent2 = (Intent) BuildersKt.runBlocking(new LaunchSetupCoroutine(kernelConnection, null));
            kernelConnection.context.bindService(intent2, kernelConnection, 1);
            // ShortcutManager exists from API 25. Dynamic shortcuts are cleared each time the
            // shortcut is used.
            if (Build.VERSION.SDK_INT >= 25) {
                ShortcutManager systemService2 = getSystemService(ShortcutManager.class);
                if (systemService2 != null) {
                    ShortcutCompat.clearDynamic(systemService2);
                }
            }
        }
        // Runs on both paths, so the task goes to the background instead of showing this activity.
        moveTaskToBack(true);
    }

    /**
     * Unbinds before super.onDestroy. The IllegalArgumentException from a connection that was
     * never bound is ignored.
     */
    @Override
    public final void onDestroy() {
        KernelConnection kernelConnection = (KernelConnection) this.connection.serviceConnection;
        kernelConnection.getClass();
        try {
            kernelConnection.context.unbindService(kernelConnection);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }
}
