/*
 * Forwards both caller lists to ownBookRows and returns whatever list it produces.
 */
package com.example.ui

import com.example.data.model.CallerEntity

internal class OwnBookRows {

    suspend operator fun invoke(rows: List<CallerEntity>, callLogs: List<CallerEntity>): List<CallerEntity> {
            return ownBookRows(rows, callLogs)
        }
}
