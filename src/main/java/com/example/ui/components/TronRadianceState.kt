/*
 * Pairs two animated float states that only this module can construct.
 */
package com.example.ui.components

import androidx.compose.runtime.State

class TronRadianceState internal constructor(
    val breath: State<Float>,
    val scan: State<Float>,
)
