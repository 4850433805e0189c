/*
 * Holds one shared instance and the default ModeSetting, both assigned once at class load.
 */
package com.example.internal;

public final class ConstantsHolder {
    public static final ConstantsHolder instance;
    public static final ModeSetting defaultMode;
    static {
        instance = new ConstantsHolder();
        defaultMode = ModeSetting.DEFAULT;
    }
}
