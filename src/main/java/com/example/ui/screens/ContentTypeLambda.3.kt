/*
 * Turns an index into a content type by passing items[i] to contentType; an out-of-range index
 * throws.
 */
package com.example.ui.screens

import com.example.data.model.SignInAttemptEntity

private class ContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<SignInAttemptEntity>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
