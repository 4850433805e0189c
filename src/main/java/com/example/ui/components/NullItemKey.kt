package com.example.ui.components

/** Lambda that maps every lazy list item to null. */
val NullItemKey: (Any?) -> Any? = { null }
