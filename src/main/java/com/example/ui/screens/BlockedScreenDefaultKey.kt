/*
 * Key function that returns null for every item, whatever it is.
 */
package com.example.ui.screens

private object BlockedScreenDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
