/*
 * Looks up which app uid owns a network connection, as a three-argument Kotlin function reference
 * bound to a VPNService. invoke unboxes the protocol number, requires non-null local and remote
 * addresses, and asks the service's ConnectivityManager for the owner uid.
 */
package app.bg.task;

import android.net.ConnectivityManager;
import android.os.Build;

import java.net.InetSocketAddress;

import net.syvavel.app.bg.VPNService;

import kotlin.jvm.functions.Function3;

import kotlin.jvm.internal.FunctionReferenceImpl;
import kotlin.jvm.internal.Intrinsics;

public final class ConnectionOwnerLookup extends FunctionReferenceImpl implements Function3 {
    public ConnectionOwnerLookup(int arity, Object receiver, Class owner, String name, String signature, int flags, int i3) {
        super(arity, receiver, owner, name, signature, flags);
    }

    @Override
    public final Object invoke(Object obj, Object obj2, Object obj3) {
        int protocol = ((Number) obj).intValue();
        InetSocketAddress local = (InetSocketAddress) obj2;
        InetSocketAddress remote = (InetSocketAddress) obj3;
        Intrinsics.checkNotNullParameter(local, "p1");
        Intrinsics.checkNotNullParameter(remote, "p2");
        // receiver is the bound object given to the constructor, cast to VPNService here.
        VPNService service = (VPNService) this.receiver;
        int sdk = Build.VERSION.SDK_INT;
        // -1 is returned unchanged below API 29 or when the service has no ConnectivityManager.
        int uid = -1;
        // getConnectionOwnerUid is only available from API 29 on
        if (sdk >= Build.VERSION_CODES.Q) {
            ConnectivityManager connectivityManager = service.getConnectivityManager();
            if (connectivityManager != null) {
                uid = connectivityManager.getConnectionOwnerUid(protocol, local, remote);
            }
        }
        return uid;
    }
}
