/*
 * Bundles a cold and a hot x position with a radius.
 */
package com.example.ui.components

internal data class TronEnergyLights(val coldX: Float, val hotX: Float, val radius: Float)
