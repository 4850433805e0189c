/*
 * Holds an id, heading, body and list of points, all empty by default.
 */
package com.example.ui.components

data class LearningGuideSection(
    val id: String = "",
    val heading: String = "",
    val body: String = "",
    val points: List<String> = emptyList()
)
