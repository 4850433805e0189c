/*
 * A single shared object whose one-argument function returns null for any input.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

object FavoriteItemsNullLambda : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {


    override operator fun invoke(
        it: Any?,
    ): Nothing? = null
}
