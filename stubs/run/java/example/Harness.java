// Stands in for the Android system's part and for the Dart side: runs the real activity and services
// under Robolectric, answers what the system would, and plays the Dart calls and listeners.
//
// Dart calls `net.nexgentechhub.app/<channel>` with its argument as Dart sends it: a JSON object
// arrives as a Map (nested maps and lists converted), a JSON string as a String, numbers and
// booleans as such. `message` and `syncState` take jsonEncode(...) text, so for those two methods
// the JSON is passed on unparsed, as a String.
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import net.syvavel.app.Application;
import net.syvavel.app.MainActivity;
import net.syvavel.app.ShortcutActivity;
import net.syvavel.app.bg.ProxyService;
import net.syvavel.app.bg.VPNService;
import net.syvavel.app.core.CoreBridge;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowVpnService;

public final class Harness {
    public static final String PREFIX = "net.nexgentechhub.app/";
    private static final String BIND_ACTION = "net.syvavel.app.SERVICE";
    private static final String PERMISSIONS_ACTION = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final String PERMISSIONS_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private static final String PERMISSIONS_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private final PrintStream out;
    private final Application app = Application.instance;
    private final ServiceController<VPNService> vpnController = Robolectric.buildService(VPNService.class);
    private final ServiceController<ProxyService> proxyController = Robolectric.buildService(ProxyService.class);
    private final ActivityController<MainActivity> activityController;
    private final BinaryMessenger messenger;
    private final NotificationManager notifications = (NotificationManager) Application.notificationManager.getValue();
    private final List<String> events = new ArrayList<>();
    private final Map<String, String> lastStream = new HashMap<>();
    private final Map<Integer, String> shownNotifications = new HashMap<>();
    private final AtomicInteger printed = new AtomicInteger();
    private final AtomicLong streamed = new AtomicLong();
    private volatile String lastReply;
    private int startId, stopTuns, gcs;
    private String coreTun;
    private ShadowVpnServiceBuilder.Tun tun;
    private boolean refuseVpn, refuseNotifications;

    public Harness(PrintStream out) {
        this.out = out;
        CoreBridge.reset();
        ShadowVpnServiceBuilder.reset();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> print("crash " + t.getName() + ": " + e));
        bind(VPNService.class, vpnController.create().get());
        bind(ProxyService.class, proxyController.create().get());
        activityController = Robolectric.buildActivity(MainActivity.class).create();
        messenger = activityController.get().getFlutterEngine().dartExecutor;
        messenger.setDartSide(new BinaryMessenger.DartSide() {
            @Override
            public void onMethodCall(String channel, MethodCall call, MethodChannel.Result callback) {
                record("event " + suffix(channel) + " " + call.method + " " + GSON.toJson(call.arguments));
                if (callback != null) callback.success(null);
            }

            @Override
            public void onEvent(String channel, Object event) {
                streamed.incrementAndGet();
                String line = "stream " + suffix(channel) + " " + GSON.toJson(event);
                if (!line.equals(lastStream.put(channel, line))) record(line);
            }
        });
        activityController.start().postCreate(null).resume().visible();
        settle(() -> true);
    }

    private void bind(Class<? extends Service> cls, Service service) {
        Intent intent = new Intent(app, cls).setAction(BIND_ACTION);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, cls), service.onBind(intent));
    }

    public MainActivity activity() {
        return activityController.get();
    }

    public VPNService vpnService() {
        return vpnController.get();
    }

    public ProxyService proxyService() {
        return proxyController.get();
    }

    // Every app→Dart invocation, and each stream event that differs from the one before on its
    // channel (the poll sends the same map without pause), in order.
    public synchronized List<String> events() {
        return new ArrayList<>(events);
    }

    public synchronized void clearEvents() {
        events.clear();
    }

    // How many stream events arrived in all.
    public long streamed() {
        return streamed.get();
    }

    public String lastReply() {
        return lastReply;
    }

    public ShadowVpnServiceBuilder.Tun lastTun() {
        return ShadowVpnServiceBuilder.last();
    }

    // Dart calls <channel>.<method>(argument); returns the printed reply line.
    public String call(String channel, String method, Object argument) {
        lastReply = null;
        String name = channel + " " + method;
        messenger.callFromDart(PREFIX + channel, new MethodCall(method, argument), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                reply("reply " + name + ": " + GSON.toJson(result));
            }

            @Override
            public void error(String code, String message, Object details) {
                reply("error " + name + ": " + code + " " + message);
            }

            @Override
            public void notImplemented() {
                reply("not implemented " + name);
            }
        });
        settle(() -> lastReply != null);
        if (lastReply == null) print("no reply " + name);
        return lastReply;
    }

    // The argument as Dart sends it for this method, from its JSON text (null when there is none).
    public static Object argument(String method, String json) {
        if (json == null || json.isBlank()) return null;
        return method.equals("message") || method.equals("syncState") ? json : toJava(JsonParser.parseString(json));
    }

    private static Object toJava(JsonElement e) {
        if (e.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            e.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), toJava(entry.getValue())));
            return map;
        }
        if (e.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            e.getAsJsonArray().forEach(item -> list.add(toJava(item)));
            return list;
        }
        if (e.isJsonNull()) return null;
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        if (p.getAsString().matches(".*[.eE].*")) return p.getAsDouble();
        long n = p.getAsLong();
        return n == (int) n ? (Object) (int) n : (Object) n;
    }

    private synchronized void reply(String line) {
        lastReply = line;
        print(line);
    }

    public void listen(String channel) {
        if (!messenger.listen(PREFIX + channel, null)) print("no stream " + channel);
        settle(() -> true);
    }

    public void cancel(String channel) {
        if (!messenger.cancel(PREFIX + channel, null)) print("no stream " + channel + " listened");
        lastStream.remove(PREFIX + channel);
        settle(() -> true);
    }

    // What the Dart side's shared_preferences writes: a JSON string, boolean or number (null removes).
    public void pref(String key, String json) {
        SharedPreferences.Editor edit = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit();
        Object value = toJava(JsonParser.parseString(json));
        if (value == null) edit.remove(key);
        else if (value instanceof String) edit.putString(key, (String) value);
        else if (value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer || value instanceof Long) edit.putLong(key, ((Number) value).longValue());
        else if (value instanceof Double) edit.putFloat(key, ((Double) value).floatValue());
        else throw new IllegalArgumentException("not a preference value: " + json);
        edit.commit();
    }

    // What the user or the system does outside the Dart UI: an action, then its words if it takes any.
    public void android(String command) {
        String[] words = command.trim().split("\\s+");
        switch (words[0]) {
            case "shortcut-create": {
                ActivityController<ShortcutActivity> c = shortcut(Intent.ACTION_CREATE_SHORTCUT);
                ShadowActivity shadow = shadowOf(c.get());
                Intent result = shadow.getResultIntent();
                String line = "shortcut result=" + shadow.getResultCode();
                if (result != null) {
                    Intent target = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT, Intent.class);
                    Intent.ShortcutIconResource icon = result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.class);
                    line += " name=" + result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)
                            + " intent=" + (target == null ? null : target.getAction() + " " + target.getComponent().getClassName())
                            + " icon=" + (icon == null ? null : icon.resourceName);
                }
                print(line);
                c.destroy();
                break;
            }
            case "shortcut-open": {
                ActivityController<ShortcutActivity> c = shortcut(Intent.ACTION_MAIN);
                print("shortcut finishing=" + c.get().isFinishing());
                c.pause().stop().destroy();
                break;
            }
            case "revoke":
                vpnService().onRevoke();
                break;
            case "low-memory":
                vpnService().onLowMemory();
                break;
            case "deny-vpn":
                refuseVpn = true;
                ShadowVpnService.setPrepareResult(new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog"));
                break;
            case "deny-notifications":
                refuseNotifications = true;
                shadowOf(notifications).setNotificationsEnabled(false);
                break;
            case "traffic":
                // Bytes the device's apps move up and down through the running tun, all proxied.
                if (words.length < 3) {
                    print("usage: android traffic <up> <down>");
                    return;
                }
                CoreBridge.addTraffic(Long.parseLong(words[1]), Long.parseLong(words[2]), true);
                break;
            case "install": {
                if (words.length < 2) {
                    print("usage: android install <package>");
                    return;
                }
                PackageInfo info = new PackageInfo();
                info.packageName = words[1];
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = words[1];
                shadowOf(app.getPackageManager()).installPackage(info);
                break;
            }
            default:
                print("usage: android shortcut-create|shortcut-open|revoke|low-memory|deny-vpn|deny-notifications|traffic <up> <down>|install <package>");
                return;
        }
        settle(() -> true);
    }

    // Not made visible: Robolectric idles the looper there, which never ends while a stream posts to it.
    private ActivityController<ShortcutActivity> shortcut(String action) {
        ActivityController<ShortcutActivity> c = Robolectric.buildActivity(ShortcutActivity.class,
                new Intent(app, ShortcutActivity.class).setAction(action)).create().start().postCreate(null).resume();
        settle(() -> true);
        return c;
    }

    // Stops what runs, so no loop keeps spinning after a run or a test.
    public void close() {
        messenger.cancel(PREFIX + "stats", null);
        app.sendBroadcast(new Intent("net.syvavel.app.SERVICE_CLOSE").setPackage(app.getPackageName()));
        settle(() -> true);
        activityController.pause().stop().destroy();
        vpnController.destroy();
        proxyController.destroy();
        settle(() -> true);
    }

    // Runs the main looper (in slices: a stream may post to it without end) and the system's part
    // until done and ~300 ms passed quietly with the looper idle, or 5 s in all.
    private void settle(BooleanSupplier done) {
        ShadowLooper looper = ShadowLooper.shadowMainLooper();
        long start = System.currentTimeMillis(), quietSince = start;
        int seen = printed.get();
        while (true) {
            long now = System.currentTimeMillis(), watched = 0;
            while (!looper.isIdle() && System.currentTimeMillis() - now < 50) {
                try {
                    looper.runOneTask();
                    if (System.nanoTime() - watched > 1_000_000) {
                        watch();
                        watched = System.nanoTime();
                    }
                } catch (Throwable e) {
                    print("crash main: " + e);
                }
            }
            if (system() | watch() | printed.get() != seen || !looper.isIdle()) {
                seen = printed.get();
                quietSince = now;
            }
            if (now - start > 5000 || now - quietSince > 300 && done.getAsBoolean()) return;
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(5));
        }
    }

    // Started services, the VPN consent screen and the permission dialog; true when any was handled.
    private boolean system() {
        boolean acted = false;
        // Robolectric also lists bindService intents here; the app binds with its SERVICE action, starts without.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (BIND_ACTION.equals(i.getAction())) continue;
            acted = true;
            String cls = i.getComponent() == null ? "" : i.getComponent().getClassName();
            // One start id counter serves both services here, while Android numbers start ids per
            // service.
            if (cls.equals(VPNService.class.getName())) vpnService().onStartCommand(i, 0, ++startId);
            else if (cls.equals(ProxyService.class.getName())) proxyService().onStartCommand(i, 0, ++startId);
        }
        ShadowActivity shadow = shadowOf(activity());
        for (ShadowActivity.IntentForResult asked; (asked = shadow.getNextStartedActivityForResult()) != null; acted = true) {
            if (PERMISSIONS_ACTION.equals(asked.intent.getAction())) {
                // The permission dialog answers through the activity result, as on a device.
                String[] names = asked.intent.getStringArrayExtra(PERMISSIONS_NAMES);
                int[] results = new int[names.length];
                // Notifications are switched back on after either answer, while on a device a
                // denial leaves them off.
                Arrays.fill(results, refuseNotifications ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED);
                refuseNotifications = false;
                shadowOf(notifications).setNotificationsEnabled(true);
                shadow.receiveResult(asked.intent, Activity.RESULT_OK,
                        new Intent().putExtra(PERMISSIONS_NAMES, names).putExtra(PERMISSIONS_RESULTS, results));
            } else if (refuseVpn) {
                refuseVpn = false;
                shadow.receiveResult(asked.intent, Activity.RESULT_CANCELED, null);
            } else {
                ShadowVpnService.setPrepareResult(null);
                shadow.receiveResult(asked.intent, Activity.RESULT_OK, null);
            }
        }
        return acted;
    }

    // Prints what changed on screen and in the core stand-in; true when anything did.
    private boolean watch() {
        int before = printed.get();
        ShadowVpnServiceBuilder.Tun t = ShadowVpnServiceBuilder.last();
        if (t != null && t != tun) print("tun " + t);
        tun = t;
        boolean stopped = stopTuns < CoreBridge.stopTunCount();
        for (; stopTuns < CoreBridge.stopTunCount(); stopTuns++) print("core stopTun");
        String core = CoreBridge.tunFd() < 0 ? null : "fd=" + CoreBridge.tunFd() + " stack=" + CoreBridge.tunStack()
                + " address=" + CoreBridge.tunAddress() + " dns=" + CoreBridge.tunDns();
        if (core != null && (stopped || !core.equals(coreTun))) print("core startTun " + core);
        coreTun = core;
        if (gcs != CoreBridge.gcCount()) print("core forceGC count=" + (gcs = CoreBridge.gcCount()));
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification s : notifications.getActiveNotifications()) {
            Notification n = s.getNotification();
            StringBuilder line = new StringBuilder().append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                    .append(" | ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT));
            if (n.actions != null) for (Notification.Action a : n.actions) line.append(" [").append(a.title).append("]");
            now.put(s.getId(), line.toString());
        }
        now.forEach((id, line) -> {
            if (!line.equals(shownNotifications.put(id, line))) print("notification " + id + " " + line);
        });
        shownNotifications.keySet().removeIf(id -> {
            if (now.containsKey(id)) return false;
            print("notification " + id + " removed");
            return true;
        });
        return printed.get() != before;
    }

    private synchronized void record(String line) {
        events.add(line);
        print(line);
    }

    private static String suffix(String channel) {
        return channel.startsWith(PREFIX) ? channel.substring(PREFIX.length()) : channel;
    }

    private void print(String line) {
        synchronized (out) {
            out.println(line);
        }
        printed.incrementAndGet();
    }
}
