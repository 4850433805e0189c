/*
 * Turns a per-item content-type function into an index-based one by passing items[index] to
 * contentType.
 */
package com.example.ui.screens

import com.example.data.model.FamilyCallLog

private class ChildCallLogsContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<FamilyCallLog>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
