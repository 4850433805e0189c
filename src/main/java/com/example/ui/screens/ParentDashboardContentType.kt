/*
 * Maps a list position to the content type of the parental member there, using the supplied
 * function.
 */
package com.example.ui.screens

import com.example.data.model.ParentalMember

private class ParentDashboardContentType(
    private val contentType: (ParentalMember) -> Any?,
    private val items: List<ParentalMember>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
