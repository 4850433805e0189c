/*
 * Gives every index the same content type string, so all grouped call log rows share one type.
 */
package com.example.ui.screens

private class GroupedCallLogContentType(private val items: List<GroupedCallLog?>) : Function1<Int, String?> {
    override fun invoke(index: Int): String {
        items[index]
        return "grouped_call_log"
    }
}
