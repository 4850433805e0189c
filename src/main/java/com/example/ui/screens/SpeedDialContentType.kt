/*
 * Gives every speed-dial slot a null content type; an out-of-range slot still throws.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

class SpeedDialContentType(
    private val items: List<CallerEntity>,
) : (Int) -> Any? {
    override fun invoke(slot: Int): Any? {
        items[slot]
        return null
    }
}
