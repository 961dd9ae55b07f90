/*
 * A one-argument function over a VPNService receiver: the int argument is either a socket
 * descriptor to protect or a uid to look up.
 */
package app.reference;

import android.content.pm.PackageManager;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.FunctionReferenceImpl;

import net.syvavel.app.bg.VPNService;

/**
 * Bound reference to a VPNService call that the core makes: kind 2 protects a socket descriptor,
 * kind 3 names the package of a uid ("" when it has none).
 */
public final class ServiceFunctionReference extends FunctionReferenceImpl implements Function1 {
    public final int kind;

    public ServiceFunctionReference(int arity, Object receiver, Class owner, String name, String signature, int flags, int i3, int kind) {
        super(arity, receiver, owner, name, signature, flags);
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object obj) {
        // Any Number is accepted, since it is cut to an int first.
        int value = ((Number) obj).intValue();
        VPNService service = (VPNService) this.receiver;
        if (this.kind == 2) {
            return service.protect(value);
        }
        // Every kind except 2 takes this path.
        PackageManager packageManager = service.getPackageManager();
        String[] packages = packageManager.getPackagesForUid(value);
        // A uid shared by several packages yields the first one the package manager lists.
        return packages == null || packages.length == 0 ? "" : packages[0];
    }
}
