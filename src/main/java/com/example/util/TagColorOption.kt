/*
 * Value type for one tag color choice: id, name, hex and Long-encoded light/dark colors.
 */
package com.example.util

data class TagColorOption(
    val id: String,
    val name: String,
    val hex: String,
    val lightBg: Long,
    val lightText: Long,
    val darkBg: Long,
    val darkText: Long
)
