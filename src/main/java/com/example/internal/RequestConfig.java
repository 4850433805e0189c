/*
 * Immutable pair of a primary and a secondary source. create() returns a new RequestBuilder on
 * every call, independent of any existing RequestConfig.
 */
package com.example.internal;

public final class RequestConfig {
    public final PrimarySource firstSource;
    public final SecondarySource secondSource;
    public RequestConfig(PrimarySource first, SecondarySource second) {
        this.firstSource = first;
        this.secondSource = second;
    }
    public static RequestBuilder create() {
        return new RequestBuilder();
    }
}
