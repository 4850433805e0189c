/*
 * Function object that ignores its argument and always returns null.
 */
package com.example.ui.screens

private object TagKeyDefault : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        return null
    }
}
