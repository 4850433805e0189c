/*
 * Three-way direction; LEVEL is used when contact moved neither up nor down.
 */
package com.example.ui.screens

/**
 * Which way contact with this person has moved.
 */
enum class TrendDirection {
    UP,

    DOWN,

    LEVEL,
}
