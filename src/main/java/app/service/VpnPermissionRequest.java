/*
 * Coroutine body that checks whether the app still needs the user's VPN consent and, if so, opens
 * the system consent screen through the activity's permission launcher. invokeSuspend returns TRUE
 * when that screen was launched. It returns FALSE when consent is already held or the check threw;
 * in the second case it also marks the service as stopped and raises a RequestVPNPermission alert
 * with the exception message.
 */
package app.service;

import android.content.Intent;
import android.net.VpnService;

import kotlin.ResultKt;
import kotlin.Unit;

import kotlin.coroutines.Continuation;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import app.status.AlertType;
import app.status.ServiceStatus;
import net.syvavel.app.MainActivity;

public final class VpnPermissionRequest extends SuspendLambda implements Function2<Object, Object, Object> {
    public final MainActivity activity;

    public VpnPermissionRequest(MainActivity mainActivity, Continuation completion) {
        super(2, completion);
        this.activity = mainActivity;
    }

    @Override
    public Object invoke(Object object, Object object2) {
        return ((VpnPermissionRequest) create((CoroutineScope) object, (Continuation) object2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation completion) {
        return new VpnPermissionRequest(this.activity, completion);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        MainActivity mainActivity = this.activity;
        ResultKt.throwOnFailure(obj);
        try {
            // A non-null intent means the user still has to grant VPN permission.
            Intent intent = VpnService.prepare(mainActivity);
            if (intent != null) {
                mainActivity.permissionLauncher.launch(intent);
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        } catch (Exception e) {
            // Only Exception is caught, so an Error propagates out of the coroutine without
            // posting a status or an alert.
            mainActivity.postServiceStatus(ServiceStatus.Stopped);
            mainActivity.onAlert(AlertType.RequestVPNPermission, e.getMessage());
            return Boolean.FALSE;
        }
    }
}
