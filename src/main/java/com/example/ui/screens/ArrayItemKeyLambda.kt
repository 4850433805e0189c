/*
 * Does the same as the list key lookup, but reads from an array: an index goes in and
 * key(items[index]) comes out.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class ArrayItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: Array<Any?>,
) : Lambda<Any>(1), Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
