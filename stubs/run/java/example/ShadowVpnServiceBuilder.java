// Stands in for the device's tun: records what the app puts into VpnService.Builder and gives
// establish() a real descriptor (Robolectric has no shadow for the builder).
package example;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    // One configuration; the defaults are the platform's.
    public static final class Tun {
        public final List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), dns = new ArrayList<>();
        public final List<String> allowed = new ArrayList<>(), disallowed = new ArrayList<>();
        public int mtu;
        public String session;
        public boolean blocking, metered = true, allowBypass;
        public String proxyHost;
        public int proxyPort;
        public List<String> proxyExclusions;

        @Override
        public String toString() {
            return "addresses=" + addresses + " routes=" + routes + " dns=" + dns + " mtu=" + mtu + " session=" + session
                    + " blocking=" + blocking + " metered=" + metered + " allowBypass=" + allowBypass
                    + " allowed=" + allowed + " disallowed=" + disallowed
                    + " proxy=" + (proxyHost == null ? "none" : proxyHost + ":" + proxyPort + " exclude=" + proxyExclusions);
        }
    }

    private static final List<ParcelFileDescriptor> DETACHED = new ArrayList<>();
    private static volatile Tun last;
    @RealObject private VpnService.Builder real;
    private Context context;
    private final Tun tun = new Tun();

    public static Tun last() {
        return last;
    }

    public static void reset() {
        last = null;
    }

    @Implementation
    protected void __constructor__(VpnService service) {
        context = service;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // The address and prefix length are stored without any check in this stub, unlike the
        // platform Builder, which throws IllegalArgumentException for a bad address or prefix
        // length.
        tun.addresses.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        tun.routes.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        tun.dns.add(address);
        return real;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // Any value is kept here, including zero or a negative number, while the platform Builder
        // throws IllegalArgumentException for an mtu that is not positive.
        tun.mtu = mtu;
        return real;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        tun.session = session;
        return real;
    }

    @Implementation
    protected VpnService.Builder setBlocking(boolean blocking) {
        tun.blocking = blocking;
        return real;
    }

    @Implementation
    protected VpnService.Builder setMetered(boolean metered) {
        tun.metered = metered;
        return real;
    }

    @Implementation
    protected VpnService.Builder allowBypass() {
        tun.allowBypass = true;
        return real;
    }

    @Implementation
    protected VpnService.Builder setHttpProxy(ProxyInfo proxy) {
        tun.proxyHost = proxy.getHost();
        tun.proxyPort = proxy.getPort();
        tun.proxyExclusions = List.of(proxy.getExclusionList());
        return real;
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getApplicationInfo(packageName, 0);
        // Allowed and disallowed lists can both fill in this stub, unlike the platform Builder,
        // which throws UnsupportedOperationException once the app mixes addAllowedApplication and
        // addDisallowedApplication.
        tun.allowed.add(packageName);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        context.getPackageManager().getApplicationInfo(packageName, 0);
        tun.disallowed.add(packageName);
        return real;
    }

    // Like the platform: null while the app is not prepared (no VPN consent). The platform's
    // detachFd needs libcore internals the JVM lacks; here it hands over the descriptor's number and
    // leaves it open, owned by whoever took it.
    @Implementation
    protected ParcelFileDescriptor establish() throws FileNotFoundException {
        if (VpnService.prepare(context) != null) return null;
        ParcelFileDescriptor device = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        last = tun;
        return new ParcelFileDescriptor(device) {
            @Override
            public int detachFd() {
                DETACHED.add(device);
                return device.getFd();
            }
        };
    }
}
