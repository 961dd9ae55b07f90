package app.service;

import android.content.Context;
import android.util.Log;

import java.io.File;

import app.kernel.Kernel;
import net.syvavel.app.Application;

public final class DirectorySetup extends N1.g implements T1.p_2 {
    public final A1.o_2 handler;

    public DirectorySetup(A1.o_2 handler, L1.c_2 completion) {
        super(2, completion);
        this.handler = handler;
    }

    @Override
    public Object g(Object object, Object object2) {
        return ((DirectorySetup) k((L1.c_2) object2, (c2.s_2) object)).m(J1.h_2.a);
    }

    @Override
    public final L1.c_2 k(L1.c_2 completion, Object obj) {
        return new DirectorySetup(this.handler, completion);
    }

    @Override
    public final Object m(Object obj) {
        t2.c_2.R(obj);
        A1.o_2 handler = this.handler;
        try {
            Application application = Application.instance;
            File filesDir = z0.a_2.B().getFilesDir();
            // Files dir is made before Kernel.setup(); external and cache dirs only afterwards.
            filesDir.mkdirs();
            Kernel.setup();
            Context context = z0.a_2.B();
            File externalFilesDir = context.getExternalFilesDir(null);
            // getExternalFilesDir returns null when external storage is unavailable; then it is
            // skipped and logged as null.
            if (externalFilesDir != null) {
                externalFilesDir.mkdirs();
            }
            File cacheDir = z0.a_2.B().getCacheDir();
            cacheDir.mkdirs();
            Log.d("A/MethodHandler", "base dir: " + filesDir.getPath());
            Log.d("A/MethodHandler", "working dir: " + (externalFilesDir != null ? externalFilesDir.getPath() : null));
            Log.d("A/MethodHandler", "temp dir: " + cacheDir.getPath());
            // Reached only if every step succeeded; any throwable goes to t2.c_2.p instead and
            // handler.d is never called.
            handler.d("");
        } catch (Throwable e) {
            t2.c_2.p(e);
        }
        // Returns the same value whether setup succeeded or failed.
        return J1.h_2.a;
    }

}
