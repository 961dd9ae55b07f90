/*
 * Keeps stopService's place across a suspension: when resumed, it stores the value it got and
 * calls stopService again with itself.
 */
package app.kernel2;

import gate.TokenGate;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

import kotlinx.coroutines.sync.Mutex;

// Continuation state for KernelHost.stopService.
public final class StopServiceContinuation extends ContinuationImpl {
    /**
     * The gate and mutex that stopService keeps live between its suspensions.
     */
    public TokenGate holder;
    public Mutex handle;
    public int stateLabel;
    public Object result;
    public int labelFlags;
    /**
     * The host passed back to stopService on each resume.
     */
    public final KernelHost owner;

    public StopServiceContinuation(KernelHost owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the top bit marks a resume, so stopService picks up this saved state.
        this.labelFlags |= Integer.MIN_VALUE;
        // This re-enters stopService with this object as the saved state.
        return KernelHost.Companion.stopService(this.owner, null, this);
    }
}
