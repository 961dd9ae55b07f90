package app.service;

import android.content.Intent;
import android.net.VpnService;

import app.constant.Alert;
import app.constant.ServiceStatus;
import net.syvavel.app.MainActivity;

public final class VpnPermissionRequest extends N1.g implements T1.p_2 {
    public final MainActivity activity;

    public VpnPermissionRequest(MainActivity mainActivity, L1.c_2 completion) {
        super(2, completion);
        this.activity = mainActivity;
    }

    @Override
    public Object g(Object object, Object object2) {
        return ((VpnPermissionRequest) k((L1.c_2) object2, (c2.s_2) object)).m(J1.h_2.a);
    }

    @Override
    public final L1.c_2 k(L1.c_2 completion, Object obj) {
        return new VpnPermissionRequest(this.activity, completion);
    }

    @Override
    public final Object m(Object obj) {
        MainActivity mainActivity = this.activity;
        t2.c_2.R(obj);
        try {
            // A non-null intent means the user still has to grant VPN permission.
            Intent intent = VpnService.prepare(mainActivity);
            if (intent != null) {
                mainActivity.permissionLauncher.Z(intent);
                // TRUE means a permission screen was launched; its outcome arrives through
                // permissionLauncher, not here.
                return Boolean.TRUE;
            }
            // FALSE covers both permission already granted and the failure path below.
            return Boolean.FALSE;
        } catch (Exception e) {
            mainActivity.postServiceStatus(ServiceStatus.Stopped);
            mainActivity.onAlert(Alert.RequestVPNPermission, e.getMessage());
            return Boolean.FALSE;
        }
    }
}
