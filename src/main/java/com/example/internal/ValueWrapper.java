/*
 * Builds a ProtoValueHolder from two ProtoField descriptors and a protobuf Value default instance,
 * passing a fixed 22.
 */
package com.example.internal;

import com.google.protobuf.Value;

public final class ValueWrapper {
    public final ProtoValueHolder wrapper;
    public ValueWrapper(ProtoField name, ProtoField values, Value defaultInstance) {
        this.wrapper = new ProtoValueHolder(name, values, defaultInstance, 22);
    }
}
