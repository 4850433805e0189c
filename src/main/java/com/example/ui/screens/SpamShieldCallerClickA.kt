/*
 * Wraps a caller and a click callback so that invoking it reports that caller.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

private class SpamShieldCallerClickA(
    private val onCallerClick: (CallerEntity) -> Unit,
    private val spammer: CallerEntity,
) : () -> Unit {
    override fun invoke() = onCallerClick(spammer)
}
