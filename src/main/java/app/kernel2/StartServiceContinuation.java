package app.kernel2;

// Continuation state for KernelHost.startService.
public final class StartServiceContinuation extends N1.c_2 {
    public r0.h_2 holder;
    public k2.a_2 handle;
    public int stateLabel;
    public int loopIndex;
    public Object result;
    public int labelFlags;
    public final KernelHost owner;

    public StartServiceContinuation(KernelHost owner, N1.c_2 completion) {
        super(completion);
        this.owner = owner;
    }

    @Override
    public final Object m(Object result) {
        this.result = result;
        // Setting the top bit marks a resume, so startService picks up this saved state.
        this.labelFlags |= Integer.MIN_VALUE;
        // This re-enters startService with this object as the saved state.
        return KernelHost.startService(this.owner, null, this);
    }
}
