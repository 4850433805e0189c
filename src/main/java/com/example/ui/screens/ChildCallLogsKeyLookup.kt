/*
 * Turns a per-item key function into an index-based one by passing items[index] to key.
 */
package com.example.ui.screens

import com.example.data.model.FamilyCallLog

private class ChildCallLogsKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<FamilyCallLog>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
