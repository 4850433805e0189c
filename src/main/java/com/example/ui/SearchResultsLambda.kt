/*
 * Gates caller search so that blank queries return early and all others go to SmartSearchHelper
 * for ranking.
 */
package com.example.ui

import com.example.data.model.CallerEntity
import com.example.util.SmartSearchHelper

/**
 * Classe les appelants pour la requête nettoyée ; une requête vide donne une liste vide.
 */
fun rankSearchResults(
    allCallers: List<CallerEntity>,
    query: String,
    rawCounts: Map<String, Int>,
    spamCounts: Map<String, Long>,
    globalTop: List<CallerEntity>

): List<CallerEntity> {
    // Trimming first means "  ab " is searched as "ab", and input made only of whitespace becomes
    // blank.
    val q = query.trim()
    if (q.isBlank()) return emptyList()
    return SmartSearchHelper.searchAndRank(
        allCallers,
        q,
        rawCounts,
        spamCounts,
        globalTop
    )
}
