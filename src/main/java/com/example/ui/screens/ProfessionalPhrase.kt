/*
 * Holds one English phrase, its usage context, diplomatic meaning and formality.
 */
package com.example.ui.screens

data class ProfessionalPhrase(
    val englishPhrase: String,
    val contextUsage: String,
    val diplomaticMeaning: String,
    val formalityScore: String = "Executive / C-Suite"
)
