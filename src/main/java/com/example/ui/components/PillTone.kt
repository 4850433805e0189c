package com.example.ui.components

/** Semantic tone of a pill. */
enum class PillTone { Neutral, Success, Warning, Danger, Info }
