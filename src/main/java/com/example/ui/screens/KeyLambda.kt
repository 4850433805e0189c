/*
 * Turns an index into a key by passing items[i] to key; an out-of-range index throws.
 */
package com.example.ui.screens

import com.example.data.model.SignInAttemptEntity

private class KeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<SignInAttemptEntity>,
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = key(items[i])
}
