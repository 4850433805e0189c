/*
 * Content-type function for other items; returns null for every item.
 */
package com.example.ui.screens

private object OtherDefaultContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
