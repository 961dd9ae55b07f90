package net.syvavel.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.Parcel;
import androidx.lifecycle.MutableLiveData;
import app.kernel2.ServiceCallbackStub;
import app.kernel2.ServiceStub;
import app.service.Prefs;
import app.service.ServiceCallbackProxy;
import app.service.ServiceProxy;
import app.status.ServiceStatus;
import example.Harness;
import example.ShadowVpnServiceBuilder;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = ShadowVpnServiceBuilder.class)
public class AppTest {
    private static final String EVENT = "event lifecycle event ";
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private Harness h;

    @Before
    public void setUp() {
        Prefs.INSTANCE.setLastMode(null);
        h = new Harness(new PrintStream(printed, true));
    }

    @After
    public void tearDown() {
        h.close();
    }

    private void syncState(String mode, String vpnOptions) {
        h.call("service", "init", null);
        h.pref("flutter.mode", "\"" + mode + "\"");
        h.pref("flutter.experimental_flclash_kernel_enabled", "true");
        h.call("service", "saveConfig", "mixed-port: 7890");
        assertEquals("reply service syncState: true", h.call("service", "syncState",
                "{\"vpn-options\":" + vpnOptions + ",\"setup-params\":{\"selected-map\":{\"G\":\"A\"}},\"current-profile-name\":\"Home\"}"));
        h.clearEvents();
    }

    private List<String> lifecycle() {
        return h.events().stream().filter(e -> e.startsWith(EVENT)).map(e -> e.substring(EVENT.length()))
                .filter(e -> !e.equals("\"logs\"")).collect(Collectors.toList());
    }

    private String last(List<String> list) {
        return list.get(list.size() - 1);
    }

    private String logs() {
        return h.call("service.logs", "getLogs", null);
    }

    private String selectOutbound(String tag) {
        return h.call("proxy", "selectOutbound", Map.of("groupTag", "G", "outboundTag", tag));
    }

    @Test
    public void launchSendsStoppedAndRegistersTheChannels() {
        assertEquals(List.of("\"Stopped\""), lifecycle());
        assertEquals(ServiceStatus.Stopped, h.activity().statusLiveData.getValue());
        assertEquals("reply service init: \"\"", h.call("service", "init", null));
        assertEquals("reply vpn stopKernel: true", h.call("vpn", "stopKernel", null));
        assertEquals("reply proxy message: \"{\\\"ok\\\":true,\\\"handledBy\\\":\\\"host\\\"}\"",
                h.call("proxy", "message", "{\"action\":\"clear_logs\"}"));
        assertEquals("reply service.logs getLogs: []", logs());
    }

    @Test
    public void serviceStatusAndLogReachDart() {
        syncState("proxy", "{\"enable\":false}");
        h.call("proxy", "message", "{\"action\":\"start_log\"}");
        selectOutbound("B");
        h.call("proxy", "message", "{\"action\":\"stop_log\"}");
        assertEquals("reply service.logs getLogs: [\"[info] invokeMethod changeProxy\",\"[info] invokeMethod stopLog\"]", logs());

        assertEquals("reply service start: true", h.call("service", "start", null));
        List<String> started = lifecycle();
        assertTrue(started.toString(), started.lastIndexOf("\"Starting\"") < started.indexOf("\"Started\""));
        assertEquals("\"Started\"", last(started));
        assertEquals(ServiceStatus.Started, h.activity().statusLiveData.getValue());
        assertEquals("reply service.logs getLogs: []", logs());

        selectOutbound("C");
        assertEquals("reply service.logs getLogs: [\"[info] invokeMethod changeProxy\"]", logs());
        h.clearEvents();
        h.call("service.logs", "clearLogs", null);
        assertEquals("reply service.logs getLogs: []", logs());
        assertTrue(h.events().contains(EVENT + "\"logs\""));

        h.clearEvents();
        assertEquals("reply service stop: true", h.call("service", "stop", null));
        assertEquals("\"Stopped\"", last(lifecycle()));
        assertEquals(ServiceStatus.Stopped, h.proxyService().getStatus().getValue());
    }

    @Test
    public void refusedNotificationsAndServiceErrorsEndStoppedWithAlerts() {
        syncState("vpn", "{\"enable\":true,\"stack\":\"bogus\"}");
        h.android("deny-notifications");
        assertEquals("reply service start: true", h.call("service", "start", null));
        assertEquals(List.of("\"Starting\"", "\"Stopped\"", "\"{\\\"type\\\":\\\"RequestNotificationPermission\\\"}\""), lifecycle());
        assertEquals(ServiceStatus.Stopped, h.vpnService().getStatus().getValue());

        h.clearEvents();
        // The core refuses the tun, so VPNService.startInternal fails and ErrorCallback reports it.
        assertEquals("reply service start: true", h.call("service", "start", null));
        List<String> failed = lifecycle();
        assertTrue(failed.toString(), failed.contains("\"{\\\"type\\\":\\\"StartService\\\",\\\"message\\\":\\\"Core rejected the tun file descriptor\\\"}\""));
        assertEquals("\"Stopped\"", last(failed));
        assertEquals(ServiceStatus.Stopped, h.activity().statusLiveData.getValue());
        assertEquals(ServiceStatus.Stopped, h.vpnService().getStatus().getValue());
    }

    @Test
    public void binderCodesCarryStatusAlertsAndLogClearing() throws Exception {
        MutableLiveData<ServiceStatus> status = new MutableLiveData<>(ServiceStatus.Stopping);
        ServiceProxy service = new ServiceProxy();
        service.remote = new ServiceStub(status);
        assertEquals(ServiceStatus.Stopping.ordinal(), service.getStatus());

        ServiceCallbackStub activityCallback = h.activity().connection.callback;
        // No local interface, so the service side reads it as a remote callback (ServiceCallbackProxy).
        Binder remoteBinder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws android.os.RemoteException {
                return activityCallback.transact(code, data, reply, flags);
            }
        };
        ServiceCallbackProxy callback = new ServiceCallbackProxy();
        callback.remote = remoteBinder;
        h.clearEvents();
        service.registerCallback(callback);
        status.setValue(ServiceStatus.Started);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("\"Started\""), lifecycle());
        service.unregisterCallback(callback);
        status.setValue(ServiceStatus.Stopped);
        callback.onEvent("tun failed", 5);
        callback.onEvent("no consent", 0);
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("\"Started\"", "\"{\\\"type\\\":\\\"StartService\\\",\\\"message\\\":\\\"tun failed\\\"}\"",
                "\"{\\\"type\\\":\\\"RequestVPNPermission\\\",\\\"message\\\":\\\"no consent\\\"}\""), lifecycle());

        h.activity().onMessage("old line");
        callback.onItemsChanged(List.of("kept"));
        assertEquals("reply service.logs getLogs: [\"kept\"]", logs());
    }

    @Test
    public void logKeepsTheNewest301Lines() {
        for (int i = 0; i <= 301; i++) h.activity().onMessage("line " + i);
        String reply = logs();
        assertTrue(reply, reply.startsWith("reply service.logs getLogs: [\"line 1\",\"line 2\","));
        assertTrue(reply, reply.endsWith(",\"line 301\"]"));
        assertEquals(301, reply.split("\"line ").length - 1);
    }

    @Test
    public void shortcutCreateDescribesTheToggleWithoutBinding() {
        h.clearEvents();
        h.android("shortcut-create");
        assertTrue(printed.toString().contains("shortcut result=-1 name=Toggle VPN intent=android.intent.action.MAIN "
                + ShortcutActivity.class.getName() + " icon=net.syvavel.app:mipmap/ic_launcher"));
        // A bind would read Stopped and start the service.
        assertEquals(List.of(), h.events());
        assertEquals(ServiceStatus.Stopped, h.proxyService().getStatus().getValue());
    }

    @Test
    public void shortcutOpenTogglesTheServiceOfTheCurrentMode() {
        h.pref("flutter.mode", "\"proxy\"");
        h.clearEvents();
        h.android("shortcut-open");
        assertEquals(List.of("\"Starting\"", "\"Started\""), lifecycle());
        assertEquals(ServiceStatus.Started, h.proxyService().getStatus().getValue());
        assertEquals(ServiceStatus.Stopped, h.vpnService().getStatus().getValue());

        h.clearEvents();
        h.android("shortcut-open");
        assertEquals(List.of("\"Stopped\""), lifecycle());
        assertEquals(ServiceStatus.Stopped, h.proxyService().getStatus().getValue());
        assertEquals(2, printed.toString().split("shortcut finishing=true").length - 1);
    }
}
