/*
 * A key or content-type function that returns null for every item.
 */
package com.example.ui.components

internal object CallAlarmItemNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
