/*
 * Stores spam reports keyed by phone text, where one number may be stored under several spellings.
 * Reads and deletes for a number first expand it with PhoneNumberNormalizer.getVariations and
 * match every spelling through an IN list. Writes by a reporter clear that reporter's earlier rows
 * for the number before inserting. Raw Room queries sit beside default methods that add this
 * expansion and deduplication.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import com.example.data.model.SpamReportEntity
import com.example.util.CallerProtectionRules
import com.example.util.PhoneNumberNormalizer
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

@Dao
interface SpamReportDao {
    @Query("SELECT * FROM spam_reports ORDER BY timestamp DESC")
    fun getAllSpamReportRows(): Flow<List<SpamReportEntity>>

    // Keeps only the newest report of each reporter.
    fun getAllSpamReports(): Flow<List<SpamReportEntity>> {
        // The filter runs again on every emission of the table query, so any change to
        // spam_reports re-applies it.
        return getAllSpamReportRows().map(CallerProtectionRules::newestReportPerReporter)
    }

    @Query("SELECT * FROM spam_reports WHERE phone IN (:spellings) ORDER BY timestamp DESC")
    fun getReportsForSpellings(spellings: List<String>): Flow<List<SpamReportEntity>>

    fun getReportsForPhone(phone: String): Flow<List<SpamReportEntity>> {
        return getReportsForSpellings(PhoneNumberNormalizer.getVariations(phone))
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReportRow(report: SpamReportEntity)

    // Replaces any earlier report by the same reporter for any spelling of the number.
    @Transaction
    suspend fun insertReport(report: SpamReportEntity) {
        // The delete must run before the insert; otherwise the new row, which has the same number
        // and reporter, would be removed along with the old ones. An empty spelling list skips the
        // delete and only inserts.
        PhoneNumberNormalizer.getVariations(report.phone).takeIf { it.isNotEmpty() }?.let { spellings ->
            deleteReportsForSpellingsByReporter(spellings, report.reporterName)
        }
        insertReportRow(report)
    }

    suspend fun insertReports(reports: List<SpamReportEntity>) {
        // Deduplication applies within the batch only; unlike insertReport, rows already in the
        // table are not deleted first.
        insertReportRows(CallerProtectionRules.newestReportPerReporter(reports))
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertReportRows(reports: List<SpamReportEntity>)

    @Query("DELETE FROM spam_reports WHERE phone IN (:spellings)")
    suspend fun deleteReportsForSpellings(spellings: List<String>)

    @Query("DELETE FROM spam_reports WHERE phone IN (:spellings) AND reporterName = :reporterName")
    suspend fun deleteReportsForSpellingsByReporter(spellings: List<String>, reporterName: String)

    suspend fun deleteReportsForPhone(phone: String) {
        // When there are no spellings, the delete is skipped and nothing is removed.
        PhoneNumberNormalizer.getVariations(phone).takeIf { it.isNotEmpty() }?.let { spellings ->
            deleteReportsForSpellings(spellings)
        }
    }
}
