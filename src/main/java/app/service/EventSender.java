package app.service;

public final class EventSender extends N1.g implements T1.p_2 {
    public final ServiceListener owner;
    public final String eventName;

    public EventSender(ServiceListener serviceListener, String eventName, L1.c_2 completion) {
        super(2, completion);
        this.owner = serviceListener;
        this.eventName = eventName;
    }

    @Override
    public Object g(Object object, Object object2) {
        return ((EventSender) k((L1.c_2) object2, (c2.s_2) object)).m(J1.h_2.a);
    }

    @Override
    public final L1.c_2 k(L1.c_2 completion, Object receiver) {
        // Each copy keeps the same owner and event name; only the completion changes.
        return new EventSender(this.owner, this.eventName, completion);
    }

    @Override
    public Object m(Object receiver) {
        t2.c_2.R(receiver);
        A1.d_2 channel = this.owner.channel;
        // With no channel on the owner, this reports "channel" and throws, so nothing is sent.
        if (channel == null) {
            U1.i_2.g("channel");
            throw null;
        }
        // Sends "event" with this sender's event name and a null third argument.
        channel.l("event", this.eventName, null);
        return J1.h_2.a;
    }

}
