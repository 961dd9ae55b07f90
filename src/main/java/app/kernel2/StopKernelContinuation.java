package app.kernel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation state for KernelController.stopKernel.
public final class StopKernelContinuation extends ContinuationImpl {
    public Object result;
    public int labelFlags;
    public final KernelController owner;

    public StopKernelContinuation(KernelController owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the top bit marks a resume, so stopKernel continues from this saved state.
        this.labelFlags |= Integer.MIN_VALUE;
        Object outcome = this.owner.stopKernel(this);
        // A suspended result and a finished one are both returned as they are.
        return outcome;
    }
}
