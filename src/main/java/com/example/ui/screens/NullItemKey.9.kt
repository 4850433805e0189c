/*
 * One shared function object that ignores its argument and always returns null.
 */
package com.example.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: every item maps to null.
object NullItemKey : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(p0: Any?): Nothing? = null
}
