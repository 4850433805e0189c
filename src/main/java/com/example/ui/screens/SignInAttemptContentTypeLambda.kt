package com.example.ui.screens

import com.example.data.model.SignInAttemptEntity

/**
 * Maps index i to a content type by applying contentType to items[i]; an index outside items
 * throws.
 */
private class SignInAttemptContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<SignInAttemptEntity>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
