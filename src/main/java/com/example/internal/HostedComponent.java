/*
 * Base for components attached to a host b: the host's l field goes to the superclass, and the
 * host is kept for later lookups. Each require method reads one host field (g, c or a), passes it
 * to b.o, and then returns it.
 */
package com.example.internal;

import com.google.android.gms.measurement.internal.b;

public abstract class HostedComponent extends HostedBase {
    public final b host;
    public HostedComponent(b b) {

        super(b.l);
        this.host = b;
    }
    public final Gateway requireGateway() {
        final Gateway gateway = this.host.g;
        b.o(gateway);
        return gateway;
    }
    public final Sink requireSink() {
        final Sink sink = this.host.c;
        b.o(sink);
        return sink;
    }
    public final LocalStore requireStore() {
        final LocalStore store = this.host.a;
        b.o(store);
        return store;
    }
}
