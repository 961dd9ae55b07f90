/*
 * Receiver registered for package-added broadcasts whose onReceive only null-checks its context
 * and intent, so every broadcast it gets is otherwise ignored.
 */
package app.bg.task;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class PackageAddedReceiver extends BroadcastReceiver {
    public PackageAddedReceiver() {
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
    }
}
