/*
 * Adapts a per-item content-type function to a lookup by index into items; the index must be in
 * range.
 */
package com.example.ui.components

class CallAlarmItemContentTypeLambda(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
