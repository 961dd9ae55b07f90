/*
 * Drives the kernel path end to end under Robolectric: calls go through the service, proxy and
 * service.logs channels, and the tests check lifecycle events, the core's tun state,
 * notifications, prefs and broadcasts. Helpers unwrap the channel replies, wait for a state by
 * repeating log requests, and pick status events out of the event log.
 */
package app.kernel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import app.bg.task.PackageAddedReceiver;
import app.kernel2.KernelHost;
import app.service.Prefs;
import com.google.gson.JsonParser;
import example.Harness;
import example.ShadowVpnServiceBuilder;
import gate.TokenGate;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import net.syvavel.app.Application;
import net.syvavel.app.core.CoreBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import session.SessionToken;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowVpnServiceBuilder.class)
public class KernelPathTest {
    /**
     * A VPN-enabled state that maps group G to A and names profile Home; the proxy test expects A
     * back from urlTest on G.
     */
    private static final String STATE = "{\"vpn-options\":{\"enable\":true,\"stack\":\"system\"},"
            + "\"setup-params\":{\"selected-map\":{\"G\":\"A\"}},\"current-profile-name\":\"Home\"}";
    private Harness h;

    @Before
    public void setUp() {
        // A fresh process: no binder built for a mode yet.
        Prefs.INSTANCE.setLastMode(null);
        // The print stream given is a null stream, so anything written to it is discarded.
        h = new Harness(new PrintStream(OutputStream.nullOutputStream()));
    }

    @After
    public void tearDown() {
        h.close();
    }

    private String call(String channel, String method, String json) {
        String reply = h.call(channel, method, Harness.argument(method, json));
        // Replies have the form "name: value"; everything after the first ": " is kept, e.g. "x:
        // true" gives "true". A null reply stays null.
        return reply == null ? null : reply.substring(reply.indexOf(": ") + 2);
    }

    private JSONObject kernel(String channel, String method, String json) throws Exception {
        // The kernel's reply is a JSON string that holds JSON, so it is unwrapped with getAsString
        // and then parsed again.
        return new JSONObject(JsonParser.parseString(call(channel, method, json)).getAsString());
    }

    private void kernelOn(boolean vpn) {
        // The mode is set only for vpn; otherwise Prefs.mode falls back to "proxy".
        if (vpn) h.pref("flutter.mode", "\"vpn\"");
        h.pref("flutter.experimental_flclash_kernel_enabled", "true");
    }

    private void sync(String state) {
        assertEquals("true", call("service", "syncState", state));
    }

    private void until(BooleanSupplier done) {
        // Checks the condition around up to 20 getLogs calls, and fails if it never holds.
        for (int i = 0; i < 20 && !done.getAsBoolean(); i++) h.call("service.logs", "getLogs", null);
        assertTrue(done.getAsBoolean());
    }

    private boolean running() {
        // Running means a tun descriptor is open and the last Started event comes after the last
        // Stopped one; when no Stopped event exists, lastIndexOf gives -1, so any Started wins.
        return CoreBridge.tunFd() >= 0 && statuses().lastIndexOf("Started") > statuses().lastIndexOf("Stopped");
    }

    private void startVpn() {
        // The kernel flag, a saved config and a synced state all come before start; the refusal
        // tests show start failing without them.
        call("service", "init", null);
        kernelOn(true);
        assertEquals("true", call("service", "saveConfig", "\"mixed-port: 7890\""));
        sync(STATE);
        h.clearEvents();
        assertEquals("true", call("service", "start", null));
        until(this::running);
    }

    private List<String> statuses() {
        // Only quoted lifecycle events whose word begins with Start or Stop count; substring(23)
        // drops the prefix `event lifecycle event "`, which is 23 characters long, and the end
        // index drops the closing quote, so `event lifecycle event "Started"` gives Started.
        return h.events().stream().filter(e -> e.matches("event lifecycle event \"(Start|Stop)\\w+\""))
                .map(e -> e.substring(23, e.length() - 1)).collect(Collectors.toList());
    }

    private boolean inOrder(String... names) {
        List<String> seen = statuses();
        int from = 0;
        for (String n : names) {
            // Each name is searched only after the previous match, so Stopping, Stopped matches
            // [Stopping, Starting, Stopped] but not [Stopped, Stopping].
            int i = seen.subList(from, seen.size()).indexOf(n);
            if (i < 0) return false;
            // i counts from the start of the sublist, so it is added on top of the old start.
            from += i + 1;
        }
        return true;
    }

    private boolean alerted(String type, String message) {
        // Alert events carry JSON escaped inside a string, hence the backslashes around type; the
        // message may appear anywhere in the event.
        return h.events().stream().anyMatch(e -> e.contains("\\\"type\\\":\\\"" + type) && e.contains(message));
    }

    private SharedPreferences prefs() {
        // The same file Prefs reads, so the tests see what the plugins stored.
        return Application.instance.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
    }

    private int notifications() {
        // Counts active notifications, so 1 means the foreground notification is up.
        return Application.instance.getSystemService(NotificationManager.class).getActiveNotifications().length;
    }

    @Test
    public void vpnStartsAndStopsThroughKernel() {
        startVpn();
        assertTrue(inOrder("Starting", "Started"));
        assertNotNull(h.lastTun());
        // One notification: the foreground one of the running service.
        assertEquals(1, notifications());
        h.clearEvents();
        assertEquals("true", call("service", "stop", null));
        // Stop answers before the teardown ends, so the test waits for one stopTun and no
        // notification.
        until(() -> CoreBridge.stopTunCount() == 1 && notifications() == 0);
        assertTrue(inOrder("Stopping", "Stopped"));
        assertEquals(-1, CoreBridge.tunFd());
    }

    @Test
    public void startRefusedWithoutKernelPreferenceOrConfiguration() {
        // VPN mode without the kernel flag: start answers false, stop still answers true, and no
        // status event is sent.
        h.pref("flutter.mode", "\"vpn\"");
        h.clearEvents();
        assertEquals("false", call("service", "start", null));
        assertEquals("true", call("service", "stop", null));
        assertEquals(List.of(), statuses());
        kernelOn(true);
        // One state lacks vpn-options and the other lacks setup-params; each start goes Starting
        // then Stopped and raises the no-configuration alert.
        for (String state : new String[] {"{\"setup-params\":{}}", "{\"vpn-options\":{\"enable\":true}}"}) {
            sync(state);
            h.clearEvents();
            assertEquals("false", call("service", "start", null));
            assertTrue(alerted("StartService", "No configuration found."));
            assertEquals(List.of("Starting", "Stopped"), statuses());
        }
        assertNull(h.lastTun());
    }

    @Test
    public void configRefusedByCoreIsStartServiceAlert() {
        kernelOn(false);
        // Without the VPN flag the start needs no consent and goes straight to the core's setup.
        sync("{\"vpn-options\":{\"enable\":false},\"setup-params\":{}}");
        assertEquals("false", call("service", "start", null));
        // With no config saved, the alert carries a config file not found message.
        assertTrue(alerted("StartService", "config file not found: "));
        // A blank config is saved, so the next start fails as invalid instead.
        call("service", "saveConfig", "\"  \"");
        h.clearEvents();
        assertEquals("false", call("service", "start", null));
        assertTrue(alerted("StartService", "Invalid configuration."));
        assertEquals(List.of("Starting", "Stopped"), statuses());
        assertNull(h.lastTun());
    }

    @Test
    public void refusedVpnConsentStopsAndNextStartGoesOn() {
        startVpn();
        call("service", "stop", null);
        until(() -> notifications() == 0);
        // The start that follows ends with RequestVPNPermission and Stopped, as ResultCallback
        // does for any result other than RESULT_OK.
        h.android("deny-vpn");
        h.clearEvents();
        call("service", "start", null);
        assertTrue(alerted("RequestVPNPermission", ""));
        assertEquals(List.of("Starting", "Stopped"), statuses());
        assertEquals(-1, CoreBridge.tunFd());
        // The denial does not stick: the following start runs.
        assertEquals("true", call("service", "start", null));
        until(this::running);
    }

    /**
     * Runs one suspending KernelHost call in runBlocking on its own thread while the test thread
     * idles the main looper every 10 ms, up to 300 times, so work posted to the main thread can
     * run; it then waits at most one more second for the result.
     */
    private static Object await(BiFunction<KernelHost, Continuation<Object>, Object> call, KernelHost host) throws Exception {
        // The lambda's second argument is the continuation, passed on so the call can suspend.
        FutureTask<Object> task = new FutureTask<>(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE, (s, c) -> call.apply(host, c)));
        new Thread(task).start();
        for (int i = 0; i < 300 && !task.isDone(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        return task.get(1, TimeUnit.SECONDS);
    }

    @Test
    public void staleTokenStandsDownAndReleaseClearsOnlyItsOwn() throws Exception {
        startVpn();
        KernelHost running = KernelBridge.INSTANCE.getCoreService().getHost(), empty = new KernelHost();
        SessionToken stale = new SessionToken(), newer = new SessionToken();
        // Both hosts hold newer, so stale is out of date for each.
        running.getTokenHolder().getCurrent().set(newer);
        empty.getTokenHolder().getCurrent().set(newer);
        // A stale stop on the running host and a stale start on the empty host both answer false
        // and do nothing.
        assertEquals(false, await((host, c) -> KernelHost.Companion.stopService(host, stale, c), running));
        assertEquals(false, await((host, c) -> KernelHost.Companion.startService(host, stale, c), empty));
        call("service.logs", "getLogs", null);
        // Nothing was torn down: no stopTun, the notification stays up, and no alert was raised.
        assertEquals(0, CoreBridge.stopTunCount());
        assertEquals(1, notifications());
        assertNull(h.activity().alertLiveData.getValue());
        // The stale start left the newer token in place.
        assertSame(newer, empty.getTokenHolder().getCurrent().get());
        TokenGate gate = new TokenGate();
        gate.getCurrent().set(newer);
        // Releasing a token the gate does not hold changes nothing; releasing the held token
        // clears the slot.
        gate.release(stale);
        assertSame(newer, gate.getCurrent().get());
        gate.release(newer);
        assertNull(gate.getCurrent().get());
    }

    @Test
    public void proxyGroupsAndMessagesReachCore() throws Exception {
        call("service", "init", null);
        kernelOn(false);
        sync(STATE);
        // selectOutbound with group and outbound tags moves the core's selection for G from A to
        // B.
        assertTrue(kernel("proxy", "selectOutbound", "{\"groupTag\":\"G\",\"outboundTag\":\"B\"}").getBoolean("ok"));
        assertEquals("B", CoreBridge.selectedProxy("G"));
        // A bare string argument gets an error reply that starts with the method name.
        assertTrue(call("proxy", "selectOutbound", "\"G\"").startsWith("selectOutbound "));
        assertTrue(call("proxy", "urlTest", "\"G\"").startsWith("urlTest "));
        JSONObject test = kernel("proxy", "urlTest", "{\"groupTag\":\"G\"}");
        assertTrue(test.getBoolean("ok"));
        // The test reply wraps the core's JSON in raw; its result name is A, the proxy STATE maps
        // G to, not the B just selected in the core.
        assertEquals("A", new JSONObject(test.getString("raw")).getJSONObject("result").getString("name"));
        assertTrue(kernel("proxy", "message", "{\"action\":\"start_log\"}").getBoolean("ok"));
        assertTrue(CoreBridge.isLogging());
        // A raw message in the core's own method form is passed through, and its changeProxy shows
        // up in the log.
        String raw = "{\"method\":\"changeProxy\",\"arguments\":{\"group-name\":\"H\",\"proxy-name\":\"Z\"}}";
        assertTrue(kernel("proxy", "message", raw).getBoolean("ok"));
        assertEquals("Z", CoreBridge.selectedProxy("H"));
        assertTrue(call("service.logs", "getLogs", null).contains("[info] invokeMethod changeProxy"));
        kernel("proxy", "message", "{\"action\":\"stop_log\"}");
        assertFalse(CoreBridge.isLogging());
        // clear_logs is answered by the host side and empties the log.
        assertEquals("host", kernel("proxy", "message", "{\"action\":\"clear_logs\"}").getString("handledBy"));
        assertEquals("[]", call("service.logs", "getLogs", null));
        // restart sends SERVICE_RELOAD as the latest broadcast.
        assertTrue(kernel("proxy", "message", "{\"action\":\"restart\"}").getBoolean("ok"));
        List<Intent> sent = shadowOf(Application.instance).getBroadcastIntents();
        assertEquals("net.syvavel.app.sfa.SERVICE_RELOAD", sent.get(sent.size() - 1).getAction());
        // With the flag off, raw messages are refused with an error text.
        h.pref("flutter.experimental_flclash_kernel_enabled", "false");
        assertEquals("FlClash kernel bridge is disabled", kernel("proxy", "message", raw).getString("error"));
    }

    @Test
    public void normalizeResultRules() throws Exception {
        Map<String, String> cases = new LinkedHashMap<>();
        // These inputs, including null, empty, plain text and JSON with no error object, all count
        // as ok with no error.
        for (String ok : new String[] {null, "", " ok ", "TRUE", "{\"ok\":true}", "{\"success\":true}", "{\"result\":0}",
                "{\"result\":1,\"error\":null}", "all fine"}) cases.put(ok, null);
        // An error object yields its message, even next to result 1, while error null does not
        // fail.
        cases.put("{\"result\":1,\"error\":{\"message\":\"x\"}}", "x");
        cases.put("{\"error\":{\"message\":\"boom\"}}", "boom");
        // ok false with no message gives the whole input as the error.
        cases.put("{\"ok\":false}", "{\"ok\":false}");
        // These texts fail with the text itself as the error, unlike "all fine".
        for (String text : new String[] {"core error: bad", "FlClash is disabled", "not bundled yet"}) cases.put(text, text);
        for (Map.Entry<String, String> c : cases.entrySet()) {
            JSONObject r = new JSONObject(KernelBridge.INSTANCE.normalizeResult(c.getKey()));
            // The input is the assertion message, so a failure names its case.
            assertEquals(c.getKey(), c.getValue() == null, r.getBoolean("ok"));
            assertEquals(c.getKey(), c.getValue(), r.has("error") ? r.getString("error") : null);
        }
    }

    @Test
    public void urlTestWithoutSelectedProxyForwardsRawMessage() throws Exception {
        kernelOn(false);
        // A state that maps only G, a blank entry for X, and no selected-map at all: with no
        // selected proxy for X, the request goes on raw and the core reports the method missing.
        for (String state : new String[] {STATE, "{\"setup-params\":{\"selected-map\":{\"X\":\" \"}}}", "{}"}) {
            sync(state);
            JSONObject r = kernel("proxy", "urlTest", "{\"groupTag\":\"X\"}");
            assertFalse(state, r.getBoolean("ok"));
            assertTrue(state, r.getString("error").contains("method is missing"));
        }
    }

    @Test
    public void firstRunSetupSavesConfigAndRestartsOnProfile() throws Exception {
        assertEquals("\"\"", call("service", "init", null));
        kernelOn(true);
        assertEquals("true", call("service", "saveConfig", "\"mixed-port: 7890\\nlog-level: debug\""));
        // A second save replaces the first, both in the pref and in config.yaml.
        assertEquals("true", call("service", "saveConfig", "\"mixed-port: 7891\""));
        // A number is refused with an error reply.
        assertTrue(call("service", "saveConfig", "42").startsWith("saveConfig "));
        assertEquals("mixed-port: 7891", prefs().getString("config_options_json", null));
        assertEquals("mixed-port: 7891", Files.readString(new File(Application.instance.getFilesDir(), "config.yaml").toPath()));
        sync(STATE);
        assertEquals("true", call("service", "start", null));
        until(this::running);
        // Saving while running restarts the service: one stopTun, then a new tun.
        assertEquals("true", call("service", "saveConfig", "\"mixed-port: 7890\""));
        until(() -> CoreBridge.stopTunCount() == 1 && CoreBridge.tunFd() >= 0);
        h.clearEvents();
        // applyProfile stores the path and name and, while running, restarts the service in the
        // order Stopping, Stopped, Starting, Started.
        assertEquals("true", call("service", "applyProfile", "{\"path\":\"/p/work.yaml\",\"name\":\"Work\"}"));
        assertEquals("/p/work.yaml", prefs().getString("flutter.active_config_path", null));
        assertEquals("Work", prefs().getString("flutter.active_profile_name", null));
        until(() -> CoreBridge.stopTunCount() == 2 && inOrder("Stopping", "Stopped", "Starting", "Started") && running());
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example"));
        // By now a PackageAddedReceiver is registered for package-added broadcasts.
        assertTrue(shadowOf(Application.instance).getReceiversForIntent(added).stream().anyMatch(r -> r instanceof PackageAddedReceiver));
    }

    @Test
    public void applyProfileWhileStoppedOnlyStoresPathAndNameWithFallbacks() {
        kernelOn(true);
        sync(STATE);
        h.pref("flutter.active_config_path", "\"/old.yaml\"");
        h.clearEvents();
        // A missing path keeps the old one, a missing name becomes Default, and a plain string
        // keeps the path and also gives Default.
        String[][] cases = {{"{\"name\":\"N\"}", "/old.yaml", "N"}, {"{\"path\":\"/new.yaml\"}", "/new.yaml", "Default"}, {"\"x\"", "/new.yaml", "Default"}};
        for (String[] c : cases) {
            assertEquals("true", call("service", "applyProfile", c[0]));
            assertEquals(c[1], prefs().getString("flutter.active_config_path", null));
            assertEquals(c[2], prefs().getString("flutter.active_profile_name", null));
        }
        // A non-string path gets an error reply.
        assertTrue(call("service", "applyProfile", "{\"path\":1}").startsWith("applyProfile "));
        // The service is stopped, so there are no events and no tun.
        assertEquals(List.of(), h.events());
        assertNull(h.lastTun());
    }
}
