/*
 * Renders SearchScreen twice: with a one-letter query over the sample callers, and with an empty
 * query and an empty caller list so the screen shows no input and no results.
 */
package com.example.ui.previews.core

import androidx.compose.runtime.Composable
import com.example.data.model.CallerEntity
import com.example.ui.previews.PreviewFixtures
import com.example.ui.screens.SearchScreen

@Composable
fun SearchScreenPreview1() {
    val data = PreviewFixtures.sampleCallers

    SearchScreen(
        searchQuery = "a",
        callers = data,
        onCallerClick = { },
        onSearchContacts = { _, _ -> }
    )
}

@Composable
fun SearchScreenPreview2() {
    // The explicit CallerEntity type argument is needed because an empty list has no element to
    // infer it from.
    val data = emptyList<CallerEntity>()

    SearchScreen(
        searchQuery = "",
        callers = data,
        onCallerClick = { },
        onSearchContacts = { _, _ -> }
    )
}
