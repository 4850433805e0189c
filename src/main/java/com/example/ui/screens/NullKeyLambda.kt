/*
 * A key function that ignores the item and always returns null.
 */
package com.example.ui.screens

object NullKeyLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
