package app.service;

public final class FlutterLogsPlugin implements w1.a_2 {
    @Override // w1.a_2
    public final void j(t0.s_2 binding) {
        U1.i_2.e(binding, "binding");
    }

    @Override // w1.a_2
    public final void h(t0.s_2 flutterPluginBinding) {
        U1.i_2.e(flutterPluginBinding, "flutterPluginBinding");
        // Only attach wires anything up: an A1.i_2 named "service.logs" gets a u0.g(21).
        new A1.i_2((A1.g) flutterPluginBinding.f, "net.nexgentechhub.app/service.logs").f0(new u0.g(21));
    }
}
