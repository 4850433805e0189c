/*
 * Contract for loading and saving the whole pending-and-parked ledger at once.
 */
package com.example.data.sync

interface PendingWorkStore {
    suspend fun read(): PendingWorkLedger
    suspend fun write(ledger: PendingWorkLedger)
}
