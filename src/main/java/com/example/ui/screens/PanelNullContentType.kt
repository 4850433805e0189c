/*
 * Returns null whatever the item is, giving every panel entry the same content type.
 */
package com.example.ui.screens

object PanelNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
