/*
 * Immutable holder pairing a ConfigEntry with a ConfigStore; the constructor takes the store
 * before the config.
 */
package com.example.internal;

public final class ConfigStorePair {
    public final ConfigEntry config;
    public final ConfigStore store;
    public ConfigStorePair(ConfigStore store, ConfigEntry config) {

        super();
        this.config = config;
        this.store = store;
    }
}
