/*
 * Content-type function that maps every item to null, giving all items one type.
 */
package com.example.ui.screens

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? { return null }
}
