/*
 * Binds one caller to a click handler, passing its phone first, then its name.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

private class DirectCallClick(
    private val onDirectCallClick: (String, String) -> Unit,
    private val caller: CallerEntity
) : () -> Unit {
    override fun invoke() {
        onDirectCallClick(caller.phone, caller.name)
    }
}
