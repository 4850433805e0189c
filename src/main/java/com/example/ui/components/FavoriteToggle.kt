/*
 * Favourite switch outcomes; only SWITCH_ON leads to a category prompt.
 */
package com.example.ui.components

enum class FavoriteToggle { SWITCH_ON, SWITCH_OFF }
