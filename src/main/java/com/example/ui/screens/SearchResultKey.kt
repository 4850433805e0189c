/*
 * Maps a speed-dial slot to its lazy-list key by calling keySelector with the contact.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

class SpeedDialKey(
    private val items: List<CallerEntity>,
    private val keySelector: (Int, CallerEntity) -> Any,
) : (Int) -> Any {
    override fun invoke(slot: Int): Any = keySelector(slot, items[slot])
}
