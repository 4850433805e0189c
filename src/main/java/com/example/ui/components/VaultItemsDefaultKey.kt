/*
 * Key function that returns null for every item passed in.
 */
package com.example.ui.components

object VaultItemsDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
