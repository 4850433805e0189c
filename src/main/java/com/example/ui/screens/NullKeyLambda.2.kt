/*
 * Ignores its argument and always returns null, whatever the input.
 */
package com.example.ui.screens

private object NullKeyLambda : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
