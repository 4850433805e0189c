/*
 * Applies key to items[index] and returns that; an out-of-range index throws.
 */
package com.example.ui.screens

internal fun familyMemberAlarmsItemKey(index: Int, items: List<Any?>, key: (Any?) -> Any?): Any? {
    return key(items[index])
}
