package com.example.ui.screens

/** Heights handed to the hologram figure and the recents list once the top region is split, in `dp`. */
data class DialerTopRegionRooms(
    val faceDp: Float,
    val listDp: Float
)
