package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

/**
 * How a work-ledger row is reconciled with other rows for the same person.
 */
sealed interface WorkConsolidation {
    /** Keep [keep]; the rows listed in [rowsToFold] are folded into it. */
    data class Fold(
        val keep: BusinessContactEntity,
        val rowsToFold: List<String>,
    ) : WorkConsolidation

    /** Leave the rows as they are; [reason] says why. */
    data class KeepBoth(val reason: String) : WorkConsolidation
}
