/*
 * A key function that ignores the item and always returns null.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

object NullKeyLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? = null
}
