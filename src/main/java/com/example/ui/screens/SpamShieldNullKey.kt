/*
 * Maps any item to null, whatever its value.
 */
package com.example.ui.screens

private object SpamShieldNullKey : (Any?) -> Void? {
    override fun invoke(item: Any?): Void? = null
}
