package com.example.ui.screens

import com.example.data.model.CallerEntity

/** One row in the favorites screen — CallerEntity plus its computed stats. */
internal data class FavoriteListRow(
    val caller: CallerEntity,
    val rank: Int? = null,
    val callCount: Int? = null,
)
