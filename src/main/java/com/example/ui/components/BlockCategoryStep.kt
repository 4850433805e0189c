package com.example.ui.components

/** Steps of the block category chooser. */
private enum class BlockCategoryStep { CHOOSE, PERSONAL, BUSINESS }
