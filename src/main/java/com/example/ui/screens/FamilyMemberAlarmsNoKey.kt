/*
 * Ignores its argument and always returns null, whatever item it gets.
 */
package com.example.ui.screens

/** Content type for member alarm rows: none for any item. */
internal fun FamilyMemberAlarmsNoKey(item: Any?): Nothing? {
    return null
}
