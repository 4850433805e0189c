/*
 * Two gate values, OR and AND, for combining tag filters.
 */
package com.example.ui.components

enum class TagFilterGate { OR, AND }
