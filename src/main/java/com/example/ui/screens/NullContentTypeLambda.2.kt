package com.example.ui.screens

/**
 * Ignores its argument and always returns null as the content type.
 */
private object NullContentTypeLambda : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = null
}
