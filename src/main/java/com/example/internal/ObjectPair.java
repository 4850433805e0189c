/*
 * Immutable two-element tuple whose equality accepts any Tuple2, not only ObjectPair. It matches
 * first and second through Helpers.areEqual and hashes both values.
 */
package com.example.internal;

public final class ObjectPair implements Tuple2 {
    public final Object first;
    public final Object second;
    public ObjectPair(Object object, Object object2) {
        this.first = object;
        this.second = object2;
    }
    @Override
    public final Object getFirst() {
        return this.first;
    }
    @Override
    public final Object getSecond() {
        return this.second;
    }
    @Override
    public final boolean equals(Object o) {
        Tuple2 pair;
        Object mfirst = null;
        boolean b;
        // Because equality accepts any Tuple2, other implementations need the same hash rule for
        // hash-based collections to treat them consistently.
        if(o instanceof Tuple2) {
            pair = (Tuple2)o;
            mfirst = pair.getFirst();
            if(!Helpers.areEqual(first, mfirst)) {
                b = false;
            }
            else if(!Helpers.areEqual(second, pair.getSecond())) {
                b = false;
            }
            else {
                b = true;
            }
        }
        else {
            b = false;
        }
        return b;
    }
    @Override
    public final int hashCode() {
        int i = 0;
        int i2;
        if(first == null) {
            i2 = 0;
        }
        else {
            i2 = first.hashCode();
        }
        // The hash is 31 * hash(first) + hash(second), with null counting as 0; first hashing to 2
        // and second to 5 gives 67.
        final int n = i2 * 31;
        if(second != null) {
            i = second.hashCode();
        }
        return n + i;
    }
}
