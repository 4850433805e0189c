/*
 * Loads the VenomAiEngine config on every call and returns its enabled flag.
 */
package com.example

internal fun isVenomAiEnabled(context: android.content.Context): Boolean = com.example.util.VenomAiEngine.loadConfig(context).isEnabled
