/*
 * Persists paired staff devices and the call logs they send, in two tables linked by deviceId.
 * Each list query comes as a Flow for observing and as a suspend list for one-shot reads, both
 * newest first. Revoking only clears isActive, so a revoked device still appears in the full list
 * and in lookups, but not in the active list or count. Deleting a device leaves its call logs,
 * which deleteLogsForDevice removes separately.
 */
package com.example.data.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.example.data.model.StaffCallLogEntity
import com.example.data.model.StaffDeviceEntity
import kotlinx.coroutines.flow.Flow

@Dao
interface StaffDeviceDao {
    @Query("SELECT * FROM staff_devices ORDER BY pairedAt DESC")
    fun getAllStaffDevices(): Flow<List<StaffDeviceEntity>>

    @Query("SELECT * FROM staff_devices ORDER BY pairedAt DESC")
    suspend fun getAllStaffDevicesList(): List<StaffDeviceEntity>

    @Query("SELECT * FROM staff_devices WHERE isActive = 1 ORDER BY pairedAt DESC")
    fun getActiveStaffDevices(): Flow<List<StaffDeviceEntity>>

    /**
     * LIMIT 1 returns the first match, or null when none exists; the lookups by pairing code and
     * by phone behave the same.
     */
    @Query("SELECT * FROM staff_devices WHERE deviceId = :deviceId LIMIT 1")
    suspend fun getStaffDeviceById(deviceId: String): StaffDeviceEntity?

    @Query("SELECT * FROM staff_devices WHERE pairingCode = :code LIMIT 1")
    suspend fun getStaffDeviceByPairingCode(code: String): StaffDeviceEntity?

    @Query("SELECT * FROM staff_devices WHERE staffPhone = :phone LIMIT 1")
    suspend fun getStaffDeviceByPhone(phone: String): StaffDeviceEntity?

    @Query("SELECT COUNT(*) FROM staff_devices WHERE isActive = 1")
    suspend fun getStaffDeviceCount(): Int

    /**
     * A row that clashes on a key is replaced whole, so inserting an existing device overwrites
     * every column instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStaffDevice(device: StaffDeviceEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStaffDevices(devices: List<StaffDeviceEntity>)

    /**
     * Matches the stored row by primary key; if no row matches, nothing changes.
     */
    @Update
    suspend fun updateStaffDevice(device: StaffDeviceEntity)

    @Query("UPDATE staff_devices SET isActive = 0 WHERE deviceId = :deviceId")
    suspend fun revokeStaffDevice(deviceId: String)

    @Query("DELETE FROM staff_devices WHERE deviceId = :deviceId")
    suspend fun deleteStaffDevice(deviceId: String)

    @Query("DELETE FROM staff_devices")
    suspend fun clearAllStaffDevices()

    // ── Staff Call Logs ──

    @Query("SELECT * FROM staff_call_logs ORDER BY timestamp DESC")
    fun getAllStaffCallLogs(): Flow<List<StaffCallLogEntity>>

    @Query("SELECT * FROM staff_call_logs ORDER BY timestamp DESC")
    suspend fun getAllStaffCallLogsList(): List<StaffCallLogEntity>

    @Query("SELECT * FROM staff_call_logs WHERE deviceId = :deviceId ORDER BY timestamp DESC")
    fun getStaffCallLogsByDevice(deviceId: String): Flow<List<StaffCallLogEntity>>

    @Query("SELECT COUNT(*) FROM staff_call_logs")
    suspend fun getTotalStaffCallsCount(): Int

    /**
     * Compares callType with the literal text MISSED, so stored values must use exactly that
     * spelling to be counted.
     */
    @Query("SELECT COUNT(*) FROM staff_call_logs WHERE callType = 'MISSED'")
    suspend fun getMissedStaffCallsCount(): Int

    /**
     * Adds up duration only for call types other than MISSED and REJECTED. For example, rows of 30
     * INCOMING, 20 MISSED and 45 OUTGOING sum to 75.
     */
    @Query("SELECT SUM(duration) FROM staff_call_logs WHERE callType != 'MISSED' AND callType != 'REJECTED'")
    suspend fun getTotalStaffTalkTimeSeconds(): Long

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStaffCallLog(log: StaffCallLogEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertStaffCallLogs(logs: List<StaffCallLogEntity>)

    @Query("DELETE FROM staff_call_logs WHERE deviceId = :deviceId")
    suspend fun deleteLogsForDevice(deviceId: String)

    @Query("DELETE FROM staff_call_logs WHERE id = :id")
    suspend fun deleteStaffCallLog(id: Long)

    @Query("DELETE FROM staff_call_logs")
    suspend fun clearAllStaffCallLogs()
}
