package com.example.ui.screens

/**
 * Default lambda for list items that yields null for every item.
 */
internal val itemsDefaultKey: (Any?) -> Nothing? = { null }
