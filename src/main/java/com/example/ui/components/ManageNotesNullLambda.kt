/*
 * A function object that ignores its argument and always returns null.
 */
package com.example.ui.components

private object ManageNotesNullLambda : (Any) -> Any? {
    override fun invoke(p1: Any): Nothing? = null
}
