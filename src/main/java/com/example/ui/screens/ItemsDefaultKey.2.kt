/*
 * Maps every item to a null key, whatever the item is.
 */
package com.example.ui.screens

@PublishedApi
internal object ItemsDefaultKey : Function1<Any, Any?> {
    override fun invoke(it: Any) = null
}
