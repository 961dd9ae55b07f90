/*
 * A Function0 factory for coroutine scopes, chosen by the kind given at construction. Each invoke
 * builds a new scope, so a lazy holder must keep the one it gets.
 */
package app.init;

import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

/**
 * Builds the scope behind each of Application's lazies: 1 IO, 2 Main, 3 Default, any other
 * Unconfined. Each scope has its own SupervisorJob, so one failed task leaves the others running.
 */
public final class Initializer implements Function0<Object> {
    public final int kind;

    public Initializer(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 1:
                // SupervisorJob(null) has no parent, so cancelling this scope does not cancel any
                // other scope made here.
                return CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));
            case 2:
                return CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getMain()));
            case 3:
                return CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getDefault()));
            // Kind 0, 4 or any negative number lands here and gets Unconfined.
            default:
                return CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getUnconfined()));
        }
    }
}
