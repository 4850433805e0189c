package com.example.ui.components

/** Anchor position of a radiance light. */
enum class TronRadianceAnchor { Center, TopLeft, TopRight, BottomRight, BottomLeft }
