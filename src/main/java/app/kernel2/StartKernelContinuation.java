package app.kernel2;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

// Continuation state for KernelController.startKernel.
public final class StartKernelContinuation extends ContinuationImpl {
    public Object result;
    public int labelFlags;
    public final KernelController owner;

    public StartKernelContinuation(KernelController owner, ContinuationImpl completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object invokeSuspend(Object result) {
        this.result = result;
        // Setting the top bit marks a resume, the usual coroutine convention for re-entering
        // startKernel with this state.
        this.labelFlags |= Integer.MIN_VALUE;
        Object outcome = this.owner.startKernel(this);
        // A suspended result and a finished one are both returned as they are.
        return outcome;
    }
}
