/*
 * Same as the A variant: invoking it passes the stored caller to the click callback.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

private class SpamShieldCallerClickB(
    private val onCallerClick: (CallerEntity) -> Unit,
    private val spammer: CallerEntity,
) : () -> Unit {
    override fun invoke() = onCallerClick(spammer)
}
