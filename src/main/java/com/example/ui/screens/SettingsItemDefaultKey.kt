/*
 * Key function that maps every item to null, whatever the item.
 */
package com.example.ui.screens

private object SettingsItemDefaultKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
