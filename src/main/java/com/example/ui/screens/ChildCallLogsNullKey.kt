/*
 * Maps every item to null and ignores its argument, for use as a key or content-type function.
 */
package com.example.ui.screens

private object ChildCallLogsNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
