package com.example.ui.screens

import com.example.data.model.SignInAttemptEntity

/**
 * Maps index i to a key by applying key to items[i]; an index outside items throws.
 */
private class SignInAttemptKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<SignInAttemptEntity>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
