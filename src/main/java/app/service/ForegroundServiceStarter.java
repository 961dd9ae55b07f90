package app.service;

import android.content.Intent;
import android.util.Log;

import net.syvavel.app.Application;

public final class ForegroundServiceStarter extends N1.g implements T1.p_2 {
    public final Intent serviceIntent;

    public ForegroundServiceStarter(Intent intent, L1.c_2 completion) {
        super(2, completion);
        this.serviceIntent = intent;
    }

    @Override
    public Object g(Object object, Object object2) {
        return ((ForegroundServiceStarter) k((L1.c_2) object2, (c2.s_2) object)).m(J1.h_2.a);
    }

    @Override
    public final L1.c_2 k(L1.c_2 completion, Object receiver) {
        return new ForegroundServiceStarter(this.serviceIntent, completion);
    }

    @Override
    public Object m(Object receiver) {
        t2.c_2.R(receiver);
        // Logs the class name from ServiceClasses, not anything read from the intent.
        Log.d("ANDROID/MyActivity", "starting foreground service class=".concat(ServiceClasses.foregroundServiceClass().getSimpleName()));
        Application application = Application.instance;
        // Passes the intent given at construction to z0.a_2.a0 with z0.a_2.B(); each copy reuses
        // that same intent.
        z0.a_2.a0(z0.a_2.B(), this.serviceIntent);
        return J1.h_2.a;
    }

}
