package app.kernel2;

import java.io.Serializable;

// Continuation state for KernelController.startKernel.
public final class StartKernelContinuation extends N1.c_2 {
    public Object result;
    public int labelFlags;
    public final KernelController owner;

    public StartKernelContinuation(KernelController owner, N1.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // Setting the top bit marks a resume, the usual coroutine convention for re-entering
        // startKernel with this state.
        this.labelFlags |= Integer.MIN_VALUE;
        Serializable outcome = this.owner.startKernel(this);
        // A suspended result passes through unchanged. Anything else is wrapped in J1.e.
        return outcome == M1.a_2.COROUTINE_SUSPENDED ? outcome : new J1.e(outcome);
    }
}
