/*
 * Reads the array element at an index and returns whatever contentType gives it, including null.
 */
package com.example.ui.screens

import kotlin.jvm.internal.Lambda

class ArrayItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: Array<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
