// Stand-in for the native proxy core (a Go library behind JNI in the real app): answers the app's
// requests from in-memory state; it has no network, connects nowhere and proxies nothing.
package net.syvavel.app.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;

@SuppressWarnings("rawtypes")
public final class CoreBridge {
    private static final Set<String> STACKS = Set.of("system", "gvisor", "mixed");

    private static CoreCallback eventListener;
    private static boolean logging;
    private static final Map<String, String> selections = new HashMap<>();
    private static String setupConfigPath;
    private static int tunFd = -1;
    private static String tunStack, tunAddress, tunDns;
    private static Function1 protect, resolvePackage;
    private static Function3 resolveUid;
    private static int stopTunCount, gcCount;
    // all up, all down, proxied up, proxied down
    private static final long[] total = new long[4];
    // What was added lately: when (System.nanoTime), then the four counts as in total.
    private static final ArrayDeque<long[]> recent = new ArrayDeque<>();

    private CoreBridge() {
    }

    public static synchronized void updateEventListener(CoreCallback listener) {
        eventListener = listener;
    }

    public static void invokeMethod(String request, CoreCallback callback) {
        String answer = answer(request);
        if (callback != null) callback.onResult(answer);
    }

    private static String answer(String request) {
        JsonObject reply = new JsonObject();
        JsonObject req;
        try {
            JsonElement parsed = JsonParser.parseString(request == null ? "" : request);
            if (!parsed.isJsonObject()) return error(reply, "invalid request: not a JSON object");
            req = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return error(reply, "invalid request: " + e.getMessage());
        }
        reply.add("id", req.get("id"));
        String method = string(req, "method");
        reply.addProperty("method", method);
        if (method == null) return error(reply, "invalid request: method is missing");
        log("[info] invokeMethod " + method);
        JsonElement a = req.get("arguments");
        JsonObject args = a != null && a.isJsonObject() ? a.getAsJsonObject() : new JsonObject();
        switch (method) {
            case "changeProxy": {
                String group = string(args, "group-name");
                String proxy = string(args, "proxy-name");
                if (group == null || proxy == null) return error(reply, "changeProxy needs group-name and proxy-name");
                synchronized (CoreBridge.class) {
                    selections.put(group, proxy);
                }
                reply.addProperty("result", true);
                break;
            }
            case "asyncTestDelay": {
                String proxy = string(args, "proxy-name");
                if (proxy == null) return error(reply, "asyncTestDelay needs proxy-name");
                JsonObject result = new JsonObject();
                result.addProperty("name", proxy);
                result.addProperty("delay", -1);
                reply.add("result", result);
                break;
            }
            case "startLog":
            case "stopLog":
                synchronized (CoreBridge.class) {
                    logging = method.equals("startLog");
                }
                reply.addProperty("result", true);
                break;
            default:
                return error(reply, "unsupported method: " + method);
        }
        return reply.toString();
    }

    public static void quickSetup(String initParamsJson, String setupParamsJson, CoreCallback callback) {
        String answer = setup(initParamsJson, setupParamsJson);
        if (callback != null) callback.onResult(answer);
    }

    private static String setup(String initParamsJson, String setupParamsJson) {
        JsonObject init;
        try {
            JsonElement parsed = JsonParser.parseString(initParamsJson == null ? "" : initParamsJson);
            if (!parsed.isJsonObject()) return "init params are not a JSON object: " + initParamsJson;
            init = parsed.getAsJsonObject();
            JsonParser.parseString(setupParamsJson == null ? "" : setupParamsJson);
        } catch (RuntimeException e) {
            return e.getMessage();
        }
        String configPath = string(init, "config-path");
        log("[info] quickSetup config-path=" + configPath);
        if (configPath == null || configPath.isBlank()) return "config-path is missing";
        Path path = Paths.get(configPath);
        String home = string(init, "home-dir");
        if (!path.isAbsolute() && home != null) path = Paths.get(home).resolve(path);
        if (!Files.isRegularFile(path)) return "config file not found: " + configPath;
        String content;
        try {
            content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "cannot read config file: " + e.getMessage();
        }
        if (content.isBlank()) return " ";
        synchronized (CoreBridge.class) {
            setupConfigPath = path.toString();
        }
        return "";
    }

    public static boolean startTun(int fd, Function1 protect, Function3 resolveUid, Function1 resolvePackage,
                                   String stack, String address, String dns) {
        boolean ok = fd >= 0 && stack != null && STACKS.contains(stack.toLowerCase(Locale.ROOT));
        log((ok ? "[info] startTun" : "[warning] startTun refused") + " fd=" + fd + " stack=" + stack);
        if (!ok) return false;
        synchronized (CoreBridge.class) {
            tunFd = fd;
            tunStack = stack;
            tunAddress = address;
            tunDns = dns;
            CoreBridge.protect = protect;
            CoreBridge.resolveUid = resolveUid;
            CoreBridge.resolvePackage = resolvePackage;
            java.util.Arrays.fill(total, 0);
            recent.clear();
        }
        return true;
    }

    public static void stopTun() {
        log("[info] stopTun");
        synchronized (CoreBridge.class) {
            clearTun();
            stopTunCount++;
        }
    }

    public static void forceGC() {
        log("[info] forceGC");
        System.gc();
        synchronized (CoreBridge.class) {
            gcCount++;
        }
    }

    // Bytes moved in the last second: a rate that reads alike for every caller.
    public static synchronized String getTraffic(boolean onlyStatisticsProxy) {
        if (tunFd < 0) return "{}";
        long since = System.nanoTime() - 1_000_000_000L;
        while (!recent.isEmpty() && recent.peekFirst()[0] < since) recent.removeFirst();
        int i = onlyStatisticsProxy ? 3 : 1;
        long up = 0, down = 0;
        for (long[] r : recent) {
            up += r[i];
            down += r[i + 1];
        }
        return traffic(up, down);
    }

    public static synchronized String getTotalTraffic(boolean onlyStatisticsProxy) {
        if (tunFd < 0) return "{}";
        int i = onlyStatisticsProxy ? 2 : 0;
        return traffic(total[i], total[i + 1]);
    }

    public static boolean isNativeAvailable() {
        return true;
    }

    // For the run example and tests: counts bytes as if they had flowed through the running tun.
    public static synchronized void addTraffic(long up, long down, boolean proxied) {
        if (tunFd < 0) return;
        total[0] += up;
        total[1] += down;
        if (proxied) {
            total[2] += up;
            total[3] += down;
        }
        recent.addLast(new long[] {System.nanoTime(), up, down, proxied ? up : 0, proxied ? down : 0});
    }

    public static synchronized int tunFd() {
        return tunFd;
    }

    public static synchronized String tunStack() {
        return tunStack;
    }

    public static synchronized String tunAddress() {
        return tunAddress;
    }

    public static synchronized String tunDns() {
        return tunDns;
    }

    public static synchronized Function1 tunProtect() {
        return protect;
    }

    public static synchronized Function3 tunResolveUid() {
        return resolveUid;
    }

    public static synchronized Function1 tunResolvePackage() {
        return resolvePackage;
    }

    public static synchronized int stopTunCount() {
        return stopTunCount;
    }

    public static synchronized int gcCount() {
        return gcCount;
    }

    public static synchronized String selectedProxy(String group) {
        return selections.get(group);
    }

    public static synchronized boolean isLogging() {
        return logging;
    }

    public static synchronized String setupConfigPath() {
        return setupConfigPath;
    }

    public static synchronized void reset() {
        eventListener = null;
        logging = false;
        selections.clear();
        setupConfigPath = null;
        clearTun();
        stopTunCount = 0;
        gcCount = 0;
    }

    private static void clearTun() {
        tunFd = -1;
        tunStack = tunAddress = tunDns = null;
        protect = resolvePackage = null;
        resolveUid = null;
        java.util.Arrays.fill(total, 0);
        recent.clear();
    }

    private static void log(String line) {
        CoreCallback listener;
        synchronized (CoreBridge.class) {
            if (!logging) return;
            listener = eventListener;
        }
        if (listener != null) listener.onResult(line);
    }

    private static String traffic(long up, long down) {
        JsonObject o = new JsonObject();
        o.addProperty("up", up);
        o.addProperty("down", down);
        return o.toString();
    }

    private static String error(JsonObject reply, String message) {
        JsonObject err = new JsonObject();
        err.addProperty("message", message);
        reply.add("error", err);
        return reply.toString();
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e instanceof JsonPrimitive ? e.getAsString() : null;
    }
}
