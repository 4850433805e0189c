package com.example.ui.components

/** Closed set of haptic feedback kinds. */
enum class HapticKind { Light, Medium, Strong, Success }
