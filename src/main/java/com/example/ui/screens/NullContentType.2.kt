/*
 * One shared instance that ignores its argument and always returns null.
 */
package com.example.ui.screens

// Default content type for lazy list items: none.
private object NullContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
