/*
 * Declares the Room queries for the call_alarms table. List views return a Flow, which Room
 * re-emits whenever the table changes. One-shot reads and all writes are suspend functions. Both
 * insert methods replace the existing row on a key conflict, so inserting an alarm whose id
 * already exists overwrites that alarm. Listings are ordered by alarmHour and then alarmMinute.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.CallAlarmEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface CallAlarmDao {

    @Query("SELECT * FROM call_alarms ORDER BY alarmHour ASC, alarmMinute ASC")
    fun getAllAlarms(): Flow<List<CallAlarmEntity>>

    @Query("SELECT * FROM call_alarms WHERE isEnabled = 1")
    suspend fun getActiveAlarms(): List<CallAlarmEntity>

    /**
     * Returns null when no row has this id.
     */
    @Query("SELECT * FROM call_alarms WHERE id = :id")
    suspend fun getAlarmById(id: Long): CallAlarmEntity?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlarm(alarm: CallAlarmEntity): Long

    /**
     * Returns one row id per alarm, in the same order as the input list, and applies REPLACE to
     * each alarm separately.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAlarms(alarms: List<CallAlarmEntity>): List<Long>

    @Update
    suspend fun updateAlarm(alarm: CallAlarmEntity)

    @Delete
    suspend fun deleteAlarm(alarm: CallAlarmEntity)

    @Query("DELETE FROM call_alarms WHERE id = :id")
    suspend fun deleteAlarmById(id: Long)

    @Query("DELETE FROM call_alarms")
    suspend fun deleteAllAlarms()

    /**
     * Deletes every disabled alarm; Room stores the Boolean isEnabled column as 0 or 1.
     */
    @Query("DELETE FROM call_alarms WHERE isEnabled = 0")
    suspend fun deleteAllInactiveAlarms()

    /**
     * Changes only lastTriggeredDate; an id with no matching row updates nothing and raises no
     * error.
     */
    @Query("UPDATE call_alarms SET lastTriggeredDate = :date WHERE id = :id")
    suspend fun updateLastTriggered(id: Long, date: String)

    @Query("UPDATE call_alarms SET isEnabled = :enabled WHERE id = :id")
    suspend fun setAlarmEnabled(id: Long, enabled: Boolean)

    @Query("SELECT * FROM call_alarms WHERE alarmType = :type ORDER BY alarmHour ASC, alarmMinute ASC")
    fun getAlarmsByType(type: String): Flow<List<CallAlarmEntity>>

    @Query("SELECT COUNT(*) FROM call_alarms")
    suspend fun getAlarmCount(): Int

    /**
     * Matches the query as a substring of the contact name or the phone number. Any % or _ in the
     * query acts as a LIKE wildcard, not a literal character.
     */
    @Query("SELECT * FROM call_alarms WHERE contactName LIKE '%' || :query || '%' OR phoneNumber LIKE '%' || :query || '%'")
    fun searchAlarms(query: String): Flow<List<CallAlarmEntity>>
}
