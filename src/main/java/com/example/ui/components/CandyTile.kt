/*
 * Board tile whose random default id keeps two tiles of the same type and flags unequal.
 */
package com.example.ui.components

import kotlin.random.Random

data class CandyTile(
    val id: Long = Random.nextLong(),
    val type: CandyType,
    val isPopping: Boolean = false,
    val isSpecial: Boolean = false
)
