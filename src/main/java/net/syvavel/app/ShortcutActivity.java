/*
 * Plays two roles chosen by the launching intent's action. For a shortcut-creation request it
 * builds a toggle shortcut that points back at this activity, returns it as a result intent
 * carrying both the ShortcutManager form on API 26 and above and the older shortcut extras, and
 * finishes. Otherwise it binds the kernel connection with an intent built in a blocking coroutine,
 * clears the app's dynamic shortcuts and moves to the background; a status arriving in
 * onStatusChanged then starts or stops the service and finishes. onDestroy undoes the bind and
 * ignores an unbound connection.
 */
package net.syvavel.app;

import kotlin.coroutines.EmptyCoroutineContext;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.IconCompat;

import kotlinx.coroutines.BuildersKt;

import app.binder.ServiceBinder;

import app.service.Prefs;

import app.bg.task.ServiceListener;

import app.kernel2.KernelConnection;
import app.kernel2.LaunchSetupCoroutine;

import app.status.ServiceStatus;

public final class ShortcutActivity extends Activity implements ServiceListener {
    public final ServiceBinder connection = new ServiceBinder(this, this, false);

    /**
     * Stopped starts the configured service class in the foreground.
     * Started broadcasts SERVICE_CLOSE restricted to this package, and any other status does
     * nothing. The activity always finishes afterwards.
     */
    @Override
    public final void onStatusChanged(ServiceStatus status) {
        if (status != ServiceStatus.Stopped) {
            if (status == ServiceStatus.Started) {
                Application.instance.sendBroadcast(new Intent("net.syvavel.app.SERVICE_CLOSE").setPackage(Application.instance.getPackageName()));
            }
        } else {
            // startForegroundService is needed on API 26 and above to start a service from the
            // background, and that service then has to call startForeground shortly after.
            Intent intent = new Intent(Application.instance, Prefs.serviceClass());
            ContextCompat.startForegroundService(Application.instance, intent);
        }
        finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Launchers send CREATE_SHORTCUT when the user adds the shortcut; any other action,
        // including the MAIN action the shortcut itself uses, takes the toggle branch.
        if (Intrinsics.areEqual(getIntent().getAction(), "android.intent.action.CREATE_SHORTCUT")) {
            Intent[] intents = {new Intent(this, ShortcutActivity.class).setAction("android.intent.action.MAIN")};
            // A resource icon from this package, so it follows the TYPE_RESOURCE paths further
            // down.
            IconCompat icon = IconCompat.createWithResource(getResources(), getPackageName(), R.mipmap.ic_launcher);
            String label = getString(R.string.shortcut_label);
            if (TextUtils.isEmpty(label)) {
                throw new IllegalArgumentException("Shortcut must have a non-empty label");
            }
            if (intents.length == 0) {
                throw new IllegalArgumentException("Shortcut must have an intent");
            }
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(this, "toggle").setShortLabel(label).setIntents(intents);
                builder.setIcon(icon.toIcon(this));
                // From API 29 the builder carries a long-lived flag of false. Below that, the flag
                // goes into the extras instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    builder.setLongLived(false);
                } else {
                    PersistableBundle extras = new PersistableBundle();
                    extras.putBoolean("extraLongLived", false);
                    builder.setExtras(extras);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Passing 0 sets no exclusion flags, so the shortcut stays visible on every
                    // surface.
                    builder.setExcludedFromSurfaces(0);
                }
                // A null result here, like the intent left null below API 26, is replaced with an
                // empty intent below.
                intent = shortcutManager.createShortcutResultIntent(builder.build());
            } else {
                intent = null;
            }
            if (intent == null) {
                intent = new Intent();
            }
            // The older extras are added in every case, so launchers that read only those keys
            // still get the intent and the name.
            intent.putExtra("android.intent.extra.shortcut.INTENT", intents[intents.length - 1]).putExtra("android.intent.extra.shortcut.NAME", label);
            // Refresh the resource id of a resource icon in case it changed since the icon was created
            if (icon.mType == IconCompat.TYPE_RESOURCE && getResources().getResourceName(icon.getResId()) != null) {
                // The full name has the form package:type/entry; for pkg:mipmap/ic_launcher the
                // splits give package pkg, type mipmap and entry ic_launcher, and a name without a
                // colon skips the refresh.
                String resourceName = getResources().getResourceName(icon.getResId());
                if (resourceName.contains(":")) {
                    String typeAndName = resourceName.split(":", -1)[1];
                    String resourceType = typeAndName.split("/", -1)[0];
                    String resourceEntry = typeAndName.split("/", -1)[1];
                    String resourcePackage = resourceName.split(":", -1)[0];
                    // For this one fixed entry string the id is not looked up again and only a log
                    // line is written.
                    if ("0_resource_name_obfuscated".equals(resourceEntry)) {
                        Log.i("IconCompat", "Found obfuscated resource, not trying to update resource id for it");
                    } else {
                        String resPackage = icon.getResPackage();
                        // The android package resolves to the system resources; any other package
                        // goes through PackageManager, with MATCH_UNINSTALLED_PACKAGES included.
                        Resources resources = "android".equals(resPackage) ? Resources.getSystem() : null;
                        if (resources == null) {
                            PackageManager packageManager = getPackageManager();
                            try {
                                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(resPackage, PackageManager.MATCH_UNINSTALLED_PACKAGES);
                                if (applicationInfo != null) {
                                    resources = packageManager.getResourcesForApplication(applicationInfo);
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                Log.e("IconCompat", "Unable to find pkg=" + resPackage + " for icon", e);
                                resources = null;
                            }
                        }
                        // The lookup uses the package taken from the resource name rather than
                        // getResPackage, and mInt1 is written only when the id differs.
                        int id = resources.getIdentifier(resourceEntry, resourceType, resourcePackage);
                        if (icon.mInt1 != id) {
                            Log.i("IconCompat", "Id has changed for " + resPackage + " " + resourceName);
                            icon.mInt1 = id;
                        }
                    }
                }
            }
            // Bitmap and adaptive bitmap icons both travel as a Bitmap extra, a resource icon goes
            // as an ICON_RESOURCE built from its package's context, and any other type throws.
            int iconType = icon.mType;
            if (iconType == IconCompat.TYPE_BITMAP) {
                Bitmap bitmap = icon.getBitmap();
                intent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
            } else if (iconType == IconCompat.TYPE_RESOURCE) {
                try {
                    intent.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(createPackageContext(icon.getResPackage(), 0), icon.mInt1));
                } catch (PackageManager.NameNotFoundException e) {
                    throw new IllegalArgumentException("Can't find package " + icon.getResPackage(), e);
                }
            } else if (iconType != IconCompat.TYPE_ADAPTIVE_BITMAP) {
                throw new IllegalArgumentException("Icon type not supported for intent shortcuts");
            } else {
                Bitmap bitmap = icon.getBitmap();
                intent.putExtra("android.intent.extra.shortcut.ICON", bitmap);
            }
            // RESULT_OK tells the launcher the shortcut was created.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // Toggle branch: the same blocking setup-and-bind as in MainActivity, with an
            // interrupt rethrown as IllegalStateException.
            KernelConnection kernelConnection = this.connection.serviceConnection;
            Intent bindIntent;
            try {
                bindIntent = (Intent) BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> new LaunchSetupCoroutine(kernelConnection).run(c));
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            kernelConnection.context.bindService(bindIntent, kernelConnection, Context.BIND_AUTO_CREATE);
            // ShortcutManager exists from API 25; removing all dynamic shortcuts leaves pinned
            // ones in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);
                if (shortcutManager != null) {
                    shortcutManager.removeAllDynamicShortcuts();
                }
            }
        }
        // Runs after both branches; true lets the whole task move back even when this activity is
        // not its root.
        moveTaskToBack(true);
    }

    @Override
    public final void onDestroy() {
        KernelConnection kernelConnection = this.connection.serviceConnection;
        // unbindService throws IllegalArgumentException when nothing is bound, as after the
        // shortcut-creation branch, which never binds; the exception is ignored.
        try {
            kernelConnection.context.unbindService(kernelConnection);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }
}
