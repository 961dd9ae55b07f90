/*
 * Keeps the state of KernelHost.startService between resumptions, namely the gate, the mutex, the
 * state label and the loop index saved across suspension. invokeSuspend re-enters startService
 * with this object so that the call continues from the saved state.
 */
package app.kernel2;

import gate.TokenGate;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.sync.Mutex;

// Continuation state for KernelHost.startService.
public final class StartServiceContinuation extends ContinuationImpl {
    public TokenGate holder;
    public Mutex handle;
    public int stateLabel;
    public int loopIndex;
    public Object result;
    public int labelFlags;
    public final KernelHost owner;

    public StartServiceContinuation(KernelHost owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // The sign bit is set before re-entering, so that startService receives this object
        // flagged as a resumption rather than as a fresh call.
        this.labelFlags |= Integer.MIN_VALUE;
        return KernelHost.Companion.startService(this.owner, null, this);
    }
}
