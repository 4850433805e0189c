/*
 * Key function that returns null for every list item.
 */
package com.example.ui.screens

private object DefaultItemsNullKey : Function1<Any?, Void?> {
    override fun invoke(value: Any?): Void? = null
}
