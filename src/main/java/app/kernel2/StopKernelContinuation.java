package app.kernel2;

import java.io.Serializable;

// Continuation state for KernelController.stopKernel.
public final class StopKernelContinuation extends N1.c_2 {
    public Object result;
    public int labelFlags;
    public final KernelController owner;

    public StopKernelContinuation(KernelController owner, N1.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // Setting the top bit marks a resume, so stopKernel continues from this saved state.
        this.labelFlags |= Integer.MIN_VALUE;
        Serializable outcome = this.owner.stopKernel(this);
        // A suspended result passes through unchanged. Anything else is wrapped in J1.e.
        return outcome == M1.a_2.COROUTINE_SUSPENDED ? outcome : new J1.e(outcome);
    }
}
