/*
 * Registered for an activity result, it turns RESULT_OK into a fresh start request, and any other
 * code, a cancel included, into a Stopped status followed by an alert.
 */
package app.callbacks;

import android.app.Activity;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import app.status.AlertType;
import app.status.ServiceStatus;

import net.syvavel.app.MainActivity;

/**
 * The outcome of the VPN consent screen: consent goes on with the start, anything else leaves the
 * service stopped and raises RequestVPNPermission.
 */
public final class ResultCallback implements ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;

    public ResultCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            this.activity.requestStart();
        } else {
            // Posted before the alert, so the alert is raised with the service already marked
            // Stopped.
            this.activity.postServiceStatus(ServiceStatus.Stopped);
            this.activity.onAlert(AlertType.RequestVPNPermission, null);
        }
    }
}
