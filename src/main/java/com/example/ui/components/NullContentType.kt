/*
 * Gives a content-type function that maps every item to null, so all items share one type.
 */
package com.example.ui.components

private val NullContentType: (Any?) -> Any? = { null }
