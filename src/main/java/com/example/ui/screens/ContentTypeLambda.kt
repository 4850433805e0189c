/*
 * Always yields null, though reading items[i] still throws for out-of-range indices.
 */
package com.example.ui.screens

class ContentTypeLambda(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null
    }
}
