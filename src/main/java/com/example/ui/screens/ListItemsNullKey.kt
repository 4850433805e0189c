/*
 * Key function that yields null for any item it receives.
 */
package com.example.ui.screens

object ListItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? { return null }
}
