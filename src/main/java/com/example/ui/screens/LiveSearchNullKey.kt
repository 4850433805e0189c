/*
 * Key or content-type function that maps every item to null.
 */
package com.example.ui.screens

object LiveSearchNullKey : Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
