/*
 * Key function that returns null for every item, whatever its value.
 */
package com.example.ui.screens

object CategoryItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? { return null }
}
