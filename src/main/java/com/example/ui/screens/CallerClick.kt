/*
 * Binds one caller to a click handler, so the click passes that whole entity.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

private class CallerClick(
    private val onCallerClick: (CallerEntity) -> Unit,
    private val caller: CallerEntity
) : () -> Unit {
    override fun invoke() {
        onCallerClick(caller)
    }
}
