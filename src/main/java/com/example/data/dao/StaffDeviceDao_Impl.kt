/*
 * Stores staff devices and their call logs in two SQLite tables, staff_devices and
 * staff_call_logs, through one RoomDatabase. Every write is a suspending call that runs in a
 * writable transaction. It goes either through one of the adapter fields or through a single SQL
 * statement with a bound deviceId or id. Reads either suspend and return one snapshot, or return a
 * Flow that runs its query again whenever the table it watches is written. Because of this, each
 * write here also refreshes the Flows that watch the same table. Every read follows the same
 * order: prepare the statement, bind any parameter, find the column positions by name, step
 * through the rows into entity objects, and close the statement in a finally block.
 */
package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.StaffCallLogEntity
import com.example.data.model.StaffDeviceEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Implements StaffDeviceDao over the RoomDatabase passed in. Each method takes a connection from
 * db for the length of one call and keeps no per-call state in the instance. The only state shared
 * across calls is the four adapter objects, which are built once when the instance is created.
 */
@Suppress("ktlint:standard:max-line-length")
public class StaffDeviceDao_Impl(
  private val db: RoomDatabase,
) : StaffDeviceDao {
  /**
   * Shared by insertStaffDevice and insertStaffDevices, so one device and a list of devices are
   * written by the same adapter object.
   */
  private val insertAdapterOfStaffDeviceEntity: EntityInsertAdapter<StaffDeviceEntity> =
      StaffDeviceEntityInsertAdapter()

  /**
   * Used only by insertStaffCallLog, for a single log row.
   */
  private val insertAdapterOfStaffCallLogEntity: EntityInsertAdapter<StaffCallLogEntity> =
      StaffCallLogEntityInsertAdapter()

  /**
   * A second, separate call-log adapter, used only by insertStaffCallLogs. Single and list inserts
   * of logs therefore go through different adapter objects, and a change to one path does not
   * carry over to the other.
   */
  private val insertAdapterOfStaffCallLogEntityBatch: EntityInsertAdapter<StaffCallLogEntity> =
      StaffCallLogEntityBatchInsertAdapter()

  /**
   * Used only by updateStaffDevice. Its handle call finds the stored row by the primary key of the
   * entity passed in and rewrites that row's columns.
   */
  private val updateAdapterOfStaffDeviceEntity: EntityDeleteOrUpdateAdapter<StaffDeviceEntity> =
      StaffDeviceEntityUpdateAdapter()

  /**
   * performSuspending with isReadOnly false and inTransaction true runs the insert on a writable
   * connection inside a transaction. The write invalidates staff_devices, so any collected
   * getAllStaffDevices or getActiveStaffDevices Flow emits again.
   */
  public override suspend fun insertStaffDevice(device: StaffDeviceEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfStaffDeviceEntity.insert(_connection, device)
  }

  /**
   * Inserts the whole list inside one transaction. If any row throws, the rows already written in
   * this call are rolled back with it, and the table is left as it was before the call.
   */
  public override suspend fun insertStaffDevices(devices: List<StaffDeviceEntity>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfStaffDeviceEntity.insert(_connection, devices)
  }

  /**
   * Writes one call log in its own transaction. The change to staff_call_logs makes
   * getAllStaffCallLogs and every getStaffCallLogsByDevice Flow query again.
   */
  public override suspend fun insertStaffCallLog(log: StaffCallLogEntity): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfStaffCallLogEntity.insert(_connection, log)
  }

  /**
   * Inserts all the logs through the batch adapter in one transaction. If one row fails, the rows
   * written before it in this call are rolled back as well.
   */
  public override suspend fun insertStaffCallLogs(logs: List<StaffCallLogEntity>): Unit = performSuspending(db, false, true) { _connection ->
    insertAdapterOfStaffCallLogEntityBatch.insert(_connection, logs)
  }

  /**
   * handle returns the number of rows it changed, but this method discards that count. Updating a
   * device whose key matches no stored row therefore finishes without an error and leaves the
   * table unchanged.
   */
  public override suspend fun updateStaffDevice(device: StaffDeviceEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapterOfStaffDeviceEntity.handle(_connection, device)
  }

  /**
   * Emits the full device list sorted by staffName ascending, and emits again after each write to
   * staff_devices. The Flow is cold, so the query runs only while the Flow is being collected.
   */
  public override fun getAllStaffDevices(): Flow<List<StaffDeviceEntity>> {
    val _sql: String = "SELECT * FROM staff_devices ORDER BY staffName ASC"
    // With inTransaction false, each run of the query reads without a surrounding transaction. The
    // table array lists the tables whose changes trigger a new emission; here that is only
    // staff_devices.
    return createFlow(db, false, arrayOf("staff_devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the statement even when a column lookup or a row getter throws, so
      // a failing emission does not leave the statement open.
      try {
        // Column positions are looked up by name once, before any row is read.
        // getColumnIndexOrThrow throws if the result has no column with that name, so a renamed
        // column fails at this point instead of reading the wrong slot.
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfStaffName: Int = getColumnIndexOrThrow(_stmt, "staffName")
        val _columnIndexOfStaffPhone: Int = getColumnIndexOrThrow(_stmt, "staffPhone")
        val _columnIndexOfDepartment: Int = getColumnIndexOrThrow(_stmt, "department")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfPairingCode: Int = getColumnIndexOrThrow(_stmt, "pairingCode")
        val _columnIndexOfPairingStatus: Int = getColumnIndexOrThrow(_stmt, "pairingStatus")
        val _columnIndexOfLastSyncTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastSyncTimestamp")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfBatteryLevel: Int = getColumnIndexOrThrow(_stmt, "batteryLevel")
        val _columnIndexOfTotalCallsToday: Int = getColumnIndexOrThrow(_stmt, "totalCallsToday")
        val _columnIndexOfTotalTalkTimeSeconds: Int = getColumnIndexOrThrow(_stmt, "totalTalkTimeSeconds")
        val _columnIndexOfLeadsGenerated: Int = getColumnIndexOrThrow(_stmt, "leadsGenerated")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfMonthlySalesTarget: Int = getColumnIndexOrThrow(_stmt, "monthlySalesTarget")
        val _columnIndexOfMonthlySalesAchieved: Int = getColumnIndexOrThrow(_stmt, "monthlySalesAchieved")
        val _columnIndexOfTargetDealsCount: Int = getColumnIndexOrThrow(_stmt, "targetDealsCount")
        val _columnIndexOfAchievedDealsCount: Int = getColumnIndexOrThrow(_stmt, "achievedDealsCount")
        val _columnIndexOfCommissionRatePercent: Int = getColumnIndexOrThrow(_stmt, "commissionRatePercent")
        val _columnIndexOfCalculatedIncentive: Int = getColumnIndexOrThrow(_stmt, "calculatedIncentive")
        val _columnIndexOfIncentiveStatus: Int = getColumnIndexOrThrow(_stmt, "incentiveStatus")
        val _columnIndexOfTargetMonth: Int = getColumnIndexOrThrow(_stmt, "targetMonth")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfLocationAddress: Int = getColumnIndexOrThrow(_stmt, "locationAddress")
        val _columnIndexOfLocationTimestamp: Int = getColumnIndexOrThrow(_stmt, "locationTimestamp")
        // Starts empty. When staff_devices has no rows, the Flow emits an empty list, never null.
        val _result: MutableList<StaffDeviceEntity> = mutableListOf()
        // step moves to the next row and returns false once the rows run out, so the loop reads
        // each row exactly once, in ORDER BY order.
        while (_stmt.step()) {
          val _item: StaffDeviceEntity
          // Integer columns come back as Long and are narrowed with toInt where the field is an
          // Int. isOnline is stored as an integer and counts as true for any nonzero value, so 1
          // gives true and 0 gives false. accuracy is read as a Double and narrowed to a Float.
          _item =
              StaffDeviceEntity(
            deviceId = _stmt.getText(_columnIndexOfDeviceId),
            staffName = _stmt.getText(_columnIndexOfStaffName),
            staffPhone = _stmt.getText(_columnIndexOfStaffPhone),
            department = _stmt.getText(_columnIndexOfDepartment),
            role = _stmt.getText(_columnIndexOfRole),
            pairingCode = _stmt.getText(_columnIndexOfPairingCode),
            pairingStatus = _stmt.getText(_columnIndexOfPairingStatus),
            lastSyncTimestamp = _stmt.getLong(_columnIndexOfLastSyncTimestamp),
            deviceModel = _stmt.getText(_columnIndexOfDeviceModel),
            batteryLevel = _stmt.getLong(_columnIndexOfBatteryLevel).toInt(),
            totalCallsToday = _stmt.getLong(_columnIndexOfTotalCallsToday).toInt(),
            totalTalkTimeSeconds = _stmt.getLong(_columnIndexOfTotalTalkTimeSeconds),
            leadsGenerated = _stmt.getLong(_columnIndexOfLeadsGenerated).toInt(),
            isOnline = _stmt.getLong(_columnIndexOfIsOnline).toInt() != 0,
            createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
            monthlySalesTarget = _stmt.getDouble(_columnIndexOfMonthlySalesTarget),
            monthlySalesAchieved = _stmt.getDouble(_columnIndexOfMonthlySalesAchieved),
            targetDealsCount = _stmt.getLong(_columnIndexOfTargetDealsCount).toInt(),
            achievedDealsCount = _stmt.getLong(_columnIndexOfAchievedDealsCount).toInt(),
            commissionRatePercent = _stmt.getDouble(_columnIndexOfCommissionRatePercent),
            calculatedIncentive = _stmt.getDouble(_columnIndexOfCalculatedIncentive),
            incentiveStatus = _stmt.getText(_columnIndexOfIncentiveStatus),
            targetMonth = _stmt.getText(_columnIndexOfTargetMonth),
            latitude = _stmt.getDouble(_columnIndexOfLatitude),
            longitude = _stmt.getDouble(_columnIndexOfLongitude),
            accuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat(),
            locationAddress = _stmt.getText(_columnIndexOfLocationAddress),
            locationTimestamp = _stmt.getLong(_columnIndexOfLocationTimestamp),
          )
          // Rows are appended in the order step returns them, so the list keeps the staffName
          // order from the SQL.
          _result.add(_item)
        }
        // As the last expression of the block, this list is the value createFlow emits for this
        // run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs the same query as getAllStaffDevices once and returns a plain list, for callers that need
   * a single snapshot instead of a stream.
   */
  public override suspend fun getAllStaffDevicesList(): List<StaffDeviceEntity> {
    val _sql: String = "SELECT * FROM staff_devices ORDER BY staffName ASC"
    // isReadOnly true and inTransaction false: the single SELECT runs on a read connection without
    // an explicit transaction.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Same column lookups as the Flow version. Every reader in this class maps staff_devices
        // rows on its own, so a column change has to be repeated in each of them.
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfStaffName: Int = getColumnIndexOrThrow(_stmt, "staffName")
        val _columnIndexOfStaffPhone: Int = getColumnIndexOrThrow(_stmt, "staffPhone")
        val _columnIndexOfDepartment: Int = getColumnIndexOrThrow(_stmt, "department")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfPairingCode: Int = getColumnIndexOrThrow(_stmt, "pairingCode")
        val _columnIndexOfPairingStatus: Int = getColumnIndexOrThrow(_stmt, "pairingStatus")
        val _columnIndexOfLastSyncTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastSyncTimestamp")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfBatteryLevel: Int = getColumnIndexOrThrow(_stmt, "batteryLevel")
        val _columnIndexOfTotalCallsToday: Int = getColumnIndexOrThrow(_stmt, "totalCallsToday")
        val _columnIndexOfTotalTalkTimeSeconds: Int = getColumnIndexOrThrow(_stmt, "totalTalkTimeSeconds")
        val _columnIndexOfLeadsGenerated: Int = getColumnIndexOrThrow(_stmt, "leadsGenerated")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfMonthlySalesTarget: Int = getColumnIndexOrThrow(_stmt, "monthlySalesTarget")
        val _columnIndexOfMonthlySalesAchieved: Int = getColumnIndexOrThrow(_stmt, "monthlySalesAchieved")
        val _columnIndexOfTargetDealsCount: Int = getColumnIndexOrThrow(_stmt, "targetDealsCount")
        val _columnIndexOfAchievedDealsCount: Int = getColumnIndexOrThrow(_stmt, "achievedDealsCount")
        val _columnIndexOfCommissionRatePercent: Int = getColumnIndexOrThrow(_stmt, "commissionRatePercent")
        val _columnIndexOfCalculatedIncentive: Int = getColumnIndexOrThrow(_stmt, "calculatedIncentive")
        val _columnIndexOfIncentiveStatus: Int = getColumnIndexOrThrow(_stmt, "incentiveStatus")
        val _columnIndexOfTargetMonth: Int = getColumnIndexOrThrow(_stmt, "targetMonth")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfLocationAddress: Int = getColumnIndexOrThrow(_stmt, "locationAddress")
        val _columnIndexOfLocationTimestamp: Int = getColumnIndexOrThrow(_stmt, "locationTimestamp")
        // Filled row by row below. An empty table gives an empty list.
        val _result: MutableList<StaffDeviceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StaffDeviceEntity
          _item =
              StaffDeviceEntity(
            deviceId = _stmt.getText(_columnIndexOfDeviceId),
            staffName = _stmt.getText(_columnIndexOfStaffName),
            staffPhone = _stmt.getText(_columnIndexOfStaffPhone),
            department = _stmt.getText(_columnIndexOfDepartment),
            role = _stmt.getText(_columnIndexOfRole),
            pairingCode = _stmt.getText(_columnIndexOfPairingCode),
            pairingStatus = _stmt.getText(_columnIndexOfPairingStatus),
            lastSyncTimestamp = _stmt.getLong(_columnIndexOfLastSyncTimestamp),
            deviceModel = _stmt.getText(_columnIndexOfDeviceModel),
            batteryLevel = _stmt.getLong(_columnIndexOfBatteryLevel).toInt(),
            totalCallsToday = _stmt.getLong(_columnIndexOfTotalCallsToday).toInt(),
            totalTalkTimeSeconds = _stmt.getLong(_columnIndexOfTotalTalkTimeSeconds),
            leadsGenerated = _stmt.getLong(_columnIndexOfLeadsGenerated).toInt(),
            isOnline = _stmt.getLong(_columnIndexOfIsOnline).toInt() != 0,
            createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
            monthlySalesTarget = _stmt.getDouble(_columnIndexOfMonthlySalesTarget),
            monthlySalesAchieved = _stmt.getDouble(_columnIndexOfMonthlySalesAchieved),
            targetDealsCount = _stmt.getLong(_columnIndexOfTargetDealsCount).toInt(),
            achievedDealsCount = _stmt.getLong(_columnIndexOfAchievedDealsCount).toInt(),
            commissionRatePercent = _stmt.getDouble(_columnIndexOfCommissionRatePercent),
            calculatedIncentive = _stmt.getDouble(_columnIndexOfCalculatedIncentive),
            incentiveStatus = _stmt.getText(_columnIndexOfIncentiveStatus),
            targetMonth = _stmt.getText(_columnIndexOfTargetMonth),
            latitude = _stmt.getDouble(_columnIndexOfLatitude),
            longitude = _stmt.getDouble(_columnIndexOfLongitude),
            accuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat(),
            locationAddress = _stmt.getText(_columnIndexOfLocationAddress),
            locationTimestamp = _stmt.getLong(_columnIndexOfLocationTimestamp),
          )
          _result.add(_item)
        }
        // Returned as the result of the suspend call; it is not tied to later changes in the
        // table.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same as getAllStaffDevices, except that revoked devices are left out. Because it watches
   * staff_devices, calling revokeStaffDevice removes that device from the next emission.
   */
  public override fun getActiveStaffDevices(): Flow<List<StaffDeviceEntity>> {
    // The IS NULL test is needed because in SQL a comparison with NULL is not true. A row with a
    // NULL pairingStatus would fail pairingStatus != 'REVOKED' on its own and drop out. With the
    // test, rows that are NULL or hold any value other than 'REVOKED' are kept.
    val _sql: String = "SELECT * FROM staff_devices WHERE pairingStatus IS NULL OR pairingStatus != 'REVOKED' ORDER BY staffName ASC"
    // Only staff_devices is watched, so writes to staff_call_logs never make this query run again.
    return createFlow(db, false, arrayOf("staff_devices")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfStaffName: Int = getColumnIndexOrThrow(_stmt, "staffName")
        val _columnIndexOfStaffPhone: Int = getColumnIndexOrThrow(_stmt, "staffPhone")
        val _columnIndexOfDepartment: Int = getColumnIndexOrThrow(_stmt, "department")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfPairingCode: Int = getColumnIndexOrThrow(_stmt, "pairingCode")
        val _columnIndexOfPairingStatus: Int = getColumnIndexOrThrow(_stmt, "pairingStatus")
        val _columnIndexOfLastSyncTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastSyncTimestamp")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfBatteryLevel: Int = getColumnIndexOrThrow(_stmt, "batteryLevel")
        val _columnIndexOfTotalCallsToday: Int = getColumnIndexOrThrow(_stmt, "totalCallsToday")
        val _columnIndexOfTotalTalkTimeSeconds: Int = getColumnIndexOrThrow(_stmt, "totalTalkTimeSeconds")
        val _columnIndexOfLeadsGenerated: Int = getColumnIndexOrThrow(_stmt, "leadsGenerated")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfMonthlySalesTarget: Int = getColumnIndexOrThrow(_stmt, "monthlySalesTarget")
        val _columnIndexOfMonthlySalesAchieved: Int = getColumnIndexOrThrow(_stmt, "monthlySalesAchieved")
        val _columnIndexOfTargetDealsCount: Int = getColumnIndexOrThrow(_stmt, "targetDealsCount")
        val _columnIndexOfAchievedDealsCount: Int = getColumnIndexOrThrow(_stmt, "achievedDealsCount")
        val _columnIndexOfCommissionRatePercent: Int = getColumnIndexOrThrow(_stmt, "commissionRatePercent")
        val _columnIndexOfCalculatedIncentive: Int = getColumnIndexOrThrow(_stmt, "calculatedIncentive")
        val _columnIndexOfIncentiveStatus: Int = getColumnIndexOrThrow(_stmt, "incentiveStatus")
        val _columnIndexOfTargetMonth: Int = getColumnIndexOrThrow(_stmt, "targetMonth")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfLocationAddress: Int = getColumnIndexOrThrow(_stmt, "locationAddress")
        val _columnIndexOfLocationTimestamp: Int = getColumnIndexOrThrow(_stmt, "locationTimestamp")
        val _result: MutableList<StaffDeviceEntity> = mutableListOf()
        // The rows arrive already filtered and sorted, so the loop only maps them and applies no
        // status check of its own.
        while (_stmt.step()) {
          val _item: StaffDeviceEntity
          _item =
              StaffDeviceEntity(
            deviceId = _stmt.getText(_columnIndexOfDeviceId),
            staffName = _stmt.getText(_columnIndexOfStaffName),
            staffPhone = _stmt.getText(_columnIndexOfStaffPhone),
            department = _stmt.getText(_columnIndexOfDepartment),
            role = _stmt.getText(_columnIndexOfRole),
            pairingCode = _stmt.getText(_columnIndexOfPairingCode),
            pairingStatus = _stmt.getText(_columnIndexOfPairingStatus),
            lastSyncTimestamp = _stmt.getLong(_columnIndexOfLastSyncTimestamp),
            deviceModel = _stmt.getText(_columnIndexOfDeviceModel),
            batteryLevel = _stmt.getLong(_columnIndexOfBatteryLevel).toInt(),
            totalCallsToday = _stmt.getLong(_columnIndexOfTotalCallsToday).toInt(),
            totalTalkTimeSeconds = _stmt.getLong(_columnIndexOfTotalTalkTimeSeconds),
            leadsGenerated = _stmt.getLong(_columnIndexOfLeadsGenerated).toInt(),
            isOnline = _stmt.getLong(_columnIndexOfIsOnline).toInt() != 0,
            createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
            monthlySalesTarget = _stmt.getDouble(_columnIndexOfMonthlySalesTarget),
            monthlySalesAchieved = _stmt.getDouble(_columnIndexOfMonthlySalesAchieved),
            targetDealsCount = _stmt.getLong(_columnIndexOfTargetDealsCount).toInt(),
            achievedDealsCount = _stmt.getLong(_columnIndexOfAchievedDealsCount).toInt(),
            commissionRatePercent = _stmt.getDouble(_columnIndexOfCommissionRatePercent),
            calculatedIncentive = _stmt.getDouble(_columnIndexOfCalculatedIncentive),
            incentiveStatus = _stmt.getText(_columnIndexOfIncentiveStatus),
            targetMonth = _stmt.getText(_columnIndexOfTargetMonth),
            latitude = _stmt.getDouble(_columnIndexOfLatitude),
            longitude = _stmt.getDouble(_columnIndexOfLongitude),
            accuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat(),
            locationAddress = _stmt.getText(_columnIndexOfLocationAddress),
            locationTimestamp = _stmt.getLong(_columnIndexOfLocationTimestamp),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one device by deviceId and returns null when no row matches. LIMIT 1 stops the query
   * after the first match.
   */
  public override suspend fun getStaffDeviceById(deviceId: String): StaffDeviceEntity? {
    val _sql: String = "SELECT * FROM staff_devices WHERE deviceId = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite numbers bind parameters starting at 1, so index 1 is the only ? in the WHERE
        // clause.
        var _argIndex: Int = 1
        // Because the value is bound rather than pasted into the SQL text, every character of
        // deviceId is compared literally and none is read as SQL.
        _stmt.bindText(_argIndex, deviceId)
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfStaffName: Int = getColumnIndexOrThrow(_stmt, "staffName")
        val _columnIndexOfStaffPhone: Int = getColumnIndexOrThrow(_stmt, "staffPhone")
        val _columnIndexOfDepartment: Int = getColumnIndexOrThrow(_stmt, "department")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfPairingCode: Int = getColumnIndexOrThrow(_stmt, "pairingCode")
        val _columnIndexOfPairingStatus: Int = getColumnIndexOrThrow(_stmt, "pairingStatus")
        val _columnIndexOfLastSyncTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastSyncTimestamp")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfBatteryLevel: Int = getColumnIndexOrThrow(_stmt, "batteryLevel")
        val _columnIndexOfTotalCallsToday: Int = getColumnIndexOrThrow(_stmt, "totalCallsToday")
        val _columnIndexOfTotalTalkTimeSeconds: Int = getColumnIndexOrThrow(_stmt, "totalTalkTimeSeconds")
        val _columnIndexOfLeadsGenerated: Int = getColumnIndexOrThrow(_stmt, "leadsGenerated")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfMonthlySalesTarget: Int = getColumnIndexOrThrow(_stmt, "monthlySalesTarget")
        val _columnIndexOfMonthlySalesAchieved: Int = getColumnIndexOrThrow(_stmt, "monthlySalesAchieved")
        val _columnIndexOfTargetDealsCount: Int = getColumnIndexOrThrow(_stmt, "targetDealsCount")
        val _columnIndexOfAchievedDealsCount: Int = getColumnIndexOrThrow(_stmt, "achievedDealsCount")
        val _columnIndexOfCommissionRatePercent: Int = getColumnIndexOrThrow(_stmt, "commissionRatePercent")
        val _columnIndexOfCalculatedIncentive: Int = getColumnIndexOrThrow(_stmt, "calculatedIncentive")
        val _columnIndexOfIncentiveStatus: Int = getColumnIndexOrThrow(_stmt, "incentiveStatus")
        val _columnIndexOfTargetMonth: Int = getColumnIndexOrThrow(_stmt, "targetMonth")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfLocationAddress: Int = getColumnIndexOrThrow(_stmt, "locationAddress")
        val _columnIndexOfLocationTimestamp: Int = getColumnIndexOrThrow(_stmt, "locationTimestamp")
        // Declared without a value so that each branch below must assign it exactly once before it
        // is returned.
        val _result: StaffDeviceEntity?
        if (_stmt.step()) {
          // Only the first row is read; with LIMIT 1 there is never more than one.
          _result =
              StaffDeviceEntity(
            deviceId = _stmt.getText(_columnIndexOfDeviceId),
            staffName = _stmt.getText(_columnIndexOfStaffName),
            staffPhone = _stmt.getText(_columnIndexOfStaffPhone),
            department = _stmt.getText(_columnIndexOfDepartment),
            role = _stmt.getText(_columnIndexOfRole),
            pairingCode = _stmt.getText(_columnIndexOfPairingCode),
            pairingStatus = _stmt.getText(_columnIndexOfPairingStatus),
            lastSyncTimestamp = _stmt.getLong(_columnIndexOfLastSyncTimestamp),
            deviceModel = _stmt.getText(_columnIndexOfDeviceModel),
            batteryLevel = _stmt.getLong(_columnIndexOfBatteryLevel).toInt(),
            totalCallsToday = _stmt.getLong(_columnIndexOfTotalCallsToday).toInt(),
            totalTalkTimeSeconds = _stmt.getLong(_columnIndexOfTotalTalkTimeSeconds),
            leadsGenerated = _stmt.getLong(_columnIndexOfLeadsGenerated).toInt(),
            isOnline = _stmt.getLong(_columnIndexOfIsOnline).toInt() != 0,
            createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
            monthlySalesTarget = _stmt.getDouble(_columnIndexOfMonthlySalesTarget),
            monthlySalesAchieved = _stmt.getDouble(_columnIndexOfMonthlySalesAchieved),
            targetDealsCount = _stmt.getLong(_columnIndexOfTargetDealsCount).toInt(),
            achievedDealsCount = _stmt.getLong(_columnIndexOfAchievedDealsCount).toInt(),
            commissionRatePercent = _stmt.getDouble(_columnIndexOfCommissionRatePercent),
            calculatedIncentive = _stmt.getDouble(_columnIndexOfCalculatedIncentive),
            incentiveStatus = _stmt.getText(_columnIndexOfIncentiveStatus),
            targetMonth = _stmt.getText(_columnIndexOfTargetMonth),
            latitude = _stmt.getDouble(_columnIndexOfLatitude),
            longitude = _stmt.getDouble(_columnIndexOfLongitude),
            accuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat(),
            locationAddress = _stmt.getText(_columnIndexOfLocationAddress),
            locationTimestamp = _stmt.getLong(_columnIndexOfLocationTimestamp),
          )
        } else {
          // No row matched, so the caller gets null instead of an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds the device that holds a pairing code. If several rows share the code, LIMIT 1 returns
   * one of them, and with no ORDER BY nothing decides which one.
   */
  public override suspend fun getStaffDeviceByPairingCode(code: String): StaffDeviceEntity? {
    val _sql: String = "SELECT * FROM staff_devices WHERE pairingCode = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The code is bound as text to the single parameter, using the same 1-based index as the
        // other lookups.
        _stmt.bindText(_argIndex, code)
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfStaffName: Int = getColumnIndexOrThrow(_stmt, "staffName")
        val _columnIndexOfStaffPhone: Int = getColumnIndexOrThrow(_stmt, "staffPhone")
        val _columnIndexOfDepartment: Int = getColumnIndexOrThrow(_stmt, "department")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfPairingCode: Int = getColumnIndexOrThrow(_stmt, "pairingCode")
        val _columnIndexOfPairingStatus: Int = getColumnIndexOrThrow(_stmt, "pairingStatus")
        val _columnIndexOfLastSyncTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastSyncTimestamp")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfBatteryLevel: Int = getColumnIndexOrThrow(_stmt, "batteryLevel")
        val _columnIndexOfTotalCallsToday: Int = getColumnIndexOrThrow(_stmt, "totalCallsToday")
        val _columnIndexOfTotalTalkTimeSeconds: Int = getColumnIndexOrThrow(_stmt, "totalTalkTimeSeconds")
        val _columnIndexOfLeadsGenerated: Int = getColumnIndexOrThrow(_stmt, "leadsGenerated")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfMonthlySalesTarget: Int = getColumnIndexOrThrow(_stmt, "monthlySalesTarget")
        val _columnIndexOfMonthlySalesAchieved: Int = getColumnIndexOrThrow(_stmt, "monthlySalesAchieved")
        val _columnIndexOfTargetDealsCount: Int = getColumnIndexOrThrow(_stmt, "targetDealsCount")
        val _columnIndexOfAchievedDealsCount: Int = getColumnIndexOrThrow(_stmt, "achievedDealsCount")
        val _columnIndexOfCommissionRatePercent: Int = getColumnIndexOrThrow(_stmt, "commissionRatePercent")
        val _columnIndexOfCalculatedIncentive: Int = getColumnIndexOrThrow(_stmt, "calculatedIncentive")
        val _columnIndexOfIncentiveStatus: Int = getColumnIndexOrThrow(_stmt, "incentiveStatus")
        val _columnIndexOfTargetMonth: Int = getColumnIndexOrThrow(_stmt, "targetMonth")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfLocationAddress: Int = getColumnIndexOrThrow(_stmt, "locationAddress")
        val _columnIndexOfLocationTimestamp: Int = getColumnIndexOrThrow(_stmt, "locationTimestamp")
        val _result: StaffDeviceEntity?
        if (_stmt.step()) {
          // The row is mapped the same way as in getStaffDeviceById, so the returned device
          // includes its pairingStatus, and a revoked device is still returned.
          _result =
              StaffDeviceEntity(
            deviceId = _stmt.getText(_columnIndexOfDeviceId),
            staffName = _stmt.getText(_columnIndexOfStaffName),
            staffPhone = _stmt.getText(_columnIndexOfStaffPhone),
            department = _stmt.getText(_columnIndexOfDepartment),
            role = _stmt.getText(_columnIndexOfRole),
            pairingCode = _stmt.getText(_columnIndexOfPairingCode),
            pairingStatus = _stmt.getText(_columnIndexOfPairingStatus),
            lastSyncTimestamp = _stmt.getLong(_columnIndexOfLastSyncTimestamp),
            deviceModel = _stmt.getText(_columnIndexOfDeviceModel),
            batteryLevel = _stmt.getLong(_columnIndexOfBatteryLevel).toInt(),
            totalCallsToday = _stmt.getLong(_columnIndexOfTotalCallsToday).toInt(),
            totalTalkTimeSeconds = _stmt.getLong(_columnIndexOfTotalTalkTimeSeconds),
            leadsGenerated = _stmt.getLong(_columnIndexOfLeadsGenerated).toInt(),
            isOnline = _stmt.getLong(_columnIndexOfIsOnline).toInt() != 0,
            createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
            monthlySalesTarget = _stmt.getDouble(_columnIndexOfMonthlySalesTarget),
            monthlySalesAchieved = _stmt.getDouble(_columnIndexOfMonthlySalesAchieved),
            targetDealsCount = _stmt.getLong(_columnIndexOfTargetDealsCount).toInt(),
            achievedDealsCount = _stmt.getLong(_columnIndexOfAchievedDealsCount).toInt(),
            commissionRatePercent = _stmt.getDouble(_columnIndexOfCommissionRatePercent),
            calculatedIncentive = _stmt.getDouble(_columnIndexOfCalculatedIncentive),
            incentiveStatus = _stmt.getText(_columnIndexOfIncentiveStatus),
            targetMonth = _stmt.getText(_columnIndexOfTargetMonth),
            latitude = _stmt.getDouble(_columnIndexOfLatitude),
            longitude = _stmt.getDouble(_columnIndexOfLongitude),
            accuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat(),
            locationAddress = _stmt.getText(_columnIndexOfLocationAddress),
            locationTimestamp = _stmt.getLong(_columnIndexOfLocationTimestamp),
          )
        } else {
          // null means no stored device has this code. An empty table gives the same result.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Finds a device by staffPhone using an exact text match. The stored number and the argument
   * must be written the same way; for example, a stored value with a leading plus sign does not
   * match the same digits without it.
   */
  public override suspend fun getStaffDeviceByPhone(phone: String): StaffDeviceEntity? {
    val _sql: String = "SELECT * FROM staff_devices WHERE staffPhone = ? LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The phone string is bound unchanged; no normalization happens before the comparison.
        _stmt.bindText(_argIndex, phone)
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfStaffName: Int = getColumnIndexOrThrow(_stmt, "staffName")
        val _columnIndexOfStaffPhone: Int = getColumnIndexOrThrow(_stmt, "staffPhone")
        val _columnIndexOfDepartment: Int = getColumnIndexOrThrow(_stmt, "department")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfPairingCode: Int = getColumnIndexOrThrow(_stmt, "pairingCode")
        val _columnIndexOfPairingStatus: Int = getColumnIndexOrThrow(_stmt, "pairingStatus")
        val _columnIndexOfLastSyncTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastSyncTimestamp")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "deviceModel")
        val _columnIndexOfBatteryLevel: Int = getColumnIndexOrThrow(_stmt, "batteryLevel")
        val _columnIndexOfTotalCallsToday: Int = getColumnIndexOrThrow(_stmt, "totalCallsToday")
        val _columnIndexOfTotalTalkTimeSeconds: Int = getColumnIndexOrThrow(_stmt, "totalTalkTimeSeconds")
        val _columnIndexOfLeadsGenerated: Int = getColumnIndexOrThrow(_stmt, "leadsGenerated")
        val _columnIndexOfIsOnline: Int = getColumnIndexOrThrow(_stmt, "isOnline")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfMonthlySalesTarget: Int = getColumnIndexOrThrow(_stmt, "monthlySalesTarget")
        val _columnIndexOfMonthlySalesAchieved: Int = getColumnIndexOrThrow(_stmt, "monthlySalesAchieved")
        val _columnIndexOfTargetDealsCount: Int = getColumnIndexOrThrow(_stmt, "targetDealsCount")
        val _columnIndexOfAchievedDealsCount: Int = getColumnIndexOrThrow(_stmt, "achievedDealsCount")
        val _columnIndexOfCommissionRatePercent: Int = getColumnIndexOrThrow(_stmt, "commissionRatePercent")
        val _columnIndexOfCalculatedIncentive: Int = getColumnIndexOrThrow(_stmt, "calculatedIncentive")
        val _columnIndexOfIncentiveStatus: Int = getColumnIndexOrThrow(_stmt, "incentiveStatus")
        val _columnIndexOfTargetMonth: Int = getColumnIndexOrThrow(_stmt, "targetMonth")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "accuracy")
        val _columnIndexOfLocationAddress: Int = getColumnIndexOrThrow(_stmt, "locationAddress")
        val _columnIndexOfLocationTimestamp: Int = getColumnIndexOrThrow(_stmt, "locationTimestamp")
        val _result: StaffDeviceEntity?
        if (_stmt.step()) {
          _result =
              StaffDeviceEntity(
            deviceId = _stmt.getText(_columnIndexOfDeviceId),
            staffName = _stmt.getText(_columnIndexOfStaffName),
            staffPhone = _stmt.getText(_columnIndexOfStaffPhone),
            department = _stmt.getText(_columnIndexOfDepartment),
            role = _stmt.getText(_columnIndexOfRole),
            pairingCode = _stmt.getText(_columnIndexOfPairingCode),
            pairingStatus = _stmt.getText(_columnIndexOfPairingStatus),
            lastSyncTimestamp = _stmt.getLong(_columnIndexOfLastSyncTimestamp),
            deviceModel = _stmt.getText(_columnIndexOfDeviceModel),
            batteryLevel = _stmt.getLong(_columnIndexOfBatteryLevel).toInt(),
            totalCallsToday = _stmt.getLong(_columnIndexOfTotalCallsToday).toInt(),
            totalTalkTimeSeconds = _stmt.getLong(_columnIndexOfTotalTalkTimeSeconds),
            leadsGenerated = _stmt.getLong(_columnIndexOfLeadsGenerated).toInt(),
            isOnline = _stmt.getLong(_columnIndexOfIsOnline).toInt() != 0,
            createdAt = _stmt.getLong(_columnIndexOfCreatedAt),
            monthlySalesTarget = _stmt.getDouble(_columnIndexOfMonthlySalesTarget),
            monthlySalesAchieved = _stmt.getDouble(_columnIndexOfMonthlySalesAchieved),
            targetDealsCount = _stmt.getLong(_columnIndexOfTargetDealsCount).toInt(),
            achievedDealsCount = _stmt.getLong(_columnIndexOfAchievedDealsCount).toInt(),
            commissionRatePercent = _stmt.getDouble(_columnIndexOfCommissionRatePercent),
            calculatedIncentive = _stmt.getDouble(_columnIndexOfCalculatedIncentive),
            incentiveStatus = _stmt.getText(_columnIndexOfIncentiveStatus),
            targetMonth = _stmt.getText(_columnIndexOfTargetMonth),
            latitude = _stmt.getDouble(_columnIndexOfLatitude),
            longitude = _stmt.getDouble(_columnIndexOfLongitude),
            accuracy = _stmt.getDouble(_columnIndexOfAccuracy).toFloat(),
            locationAddress = _stmt.getText(_columnIndexOfLocationAddress),
            locationTimestamp = _stmt.getLong(_columnIndexOfLocationTimestamp),
          )
        } else {
          // null when no device has exactly this phone text.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every device row, revoked ones included, because the query has no WHERE clause.
   */
  public override suspend fun getStaffDeviceCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM staff_devices"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always returns exactly one row, even for an empty table, so this branch is the
        // one taken.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 holds the count. It comes back as a Long and is narrowed to an Int with
          // toInt.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams every call log newest first, ordered by timestamp descending, with no limit on the
   * number of rows. It emits again after any write to staff_call_logs.
   */
  public override fun getAllStaffCallLogs(): Flow<List<StaffCallLogEntity>> {
    val _sql: String = "SELECT * FROM staff_call_logs ORDER BY timestamp DESC"
    // Only staff_call_logs is watched. Edits to staff_devices do not make this query run again,
    // even though each log keeps its own copy of staffName and staffPhone.
    return createFlow(db, false, arrayOf("staff_call_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfStaffName: Int = getColumnIndexOrThrow(_stmt, "staffName")
        val _columnIndexOfStaffPhone: Int = getColumnIndexOrThrow(_stmt, "staffPhone")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfCustomerPhone: Int = getColumnIndexOrThrow(_stmt, "customerPhone")
        val _columnIndexOfCallType: Int = getColumnIndexOrThrow(_stmt, "callType")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
        val _columnIndexOfLeadStatus: Int = getColumnIndexOrThrow(_stmt, "leadStatus")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfRecordingPath: Int = getColumnIndexOrThrow(_stmt, "recordingPath")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: MutableList<StaffCallLogEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StaffCallLogEntity
          // durationSeconds and simSlot are narrowed from Long to Int, while id, timestamp and
          // syncedAt stay Long. Text columns such as notes and recordingPath are read with
          // getText, like the other strings.
          _item =
              StaffCallLogEntity(
            id = _stmt.getLong(_columnIndexOfId),
            deviceId = _stmt.getText(_columnIndexOfDeviceId),
            staffName = _stmt.getText(_columnIndexOfStaffName),
            staffPhone = _stmt.getText(_columnIndexOfStaffPhone),
            customerName = _stmt.getText(_columnIndexOfCustomerName),
            customerPhone = _stmt.getText(_columnIndexOfCustomerPhone),
            callType = _stmt.getText(_columnIndexOfCallType),
            durationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt(),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
            simSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt(),
            leadStatus = _stmt.getText(_columnIndexOfLeadStatus),
            notes = _stmt.getText(_columnIndexOfNotes),
            recordingPath = _stmt.getText(_columnIndexOfRecordingPath),
            syncedAt = _stmt.getLong(_columnIndexOfSyncedAt),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Snapshot counterpart of getAllStaffCallLogs, but capped. LIMIT 1000 applies after ORDER BY
   * timestamp DESC, so only the newest 1000 logs are returned; with 1200 stored logs, the 200
   * oldest are left out.
   */
  public override suspend fun getAllStaffCallLogsList(): List<StaffCallLogEntity> {
    val _sql: String = "SELECT * FROM staff_call_logs ORDER BY timestamp DESC LIMIT 1000"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfStaffName: Int = getColumnIndexOrThrow(_stmt, "staffName")
        val _columnIndexOfStaffPhone: Int = getColumnIndexOrThrow(_stmt, "staffPhone")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfCustomerPhone: Int = getColumnIndexOrThrow(_stmt, "customerPhone")
        val _columnIndexOfCallType: Int = getColumnIndexOrThrow(_stmt, "callType")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
        val _columnIndexOfLeadStatus: Int = getColumnIndexOrThrow(_stmt, "leadStatus")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfRecordingPath: Int = getColumnIndexOrThrow(_stmt, "recordingPath")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: MutableList<StaffCallLogEntity> = mutableListOf()
        // Steps at most 1000 times because of the LIMIT, so the list never holds more than 1000
        // entries.
        while (_stmt.step()) {
          val _item: StaffCallLogEntity
          _item =
              StaffCallLogEntity(
            id = _stmt.getLong(_columnIndexOfId),
            deviceId = _stmt.getText(_columnIndexOfDeviceId),
            staffName = _stmt.getText(_columnIndexOfStaffName),
            staffPhone = _stmt.getText(_columnIndexOfStaffPhone),
            customerName = _stmt.getText(_columnIndexOfCustomerName),
            customerPhone = _stmt.getText(_columnIndexOfCustomerPhone),
            callType = _stmt.getText(_columnIndexOfCallType),
            durationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt(),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
            simSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt(),
            leadStatus = _stmt.getText(_columnIndexOfLeadStatus),
            notes = _stmt.getText(_columnIndexOfNotes),
            recordingPath = _stmt.getText(_columnIndexOfRecordingPath),
            syncedAt = _stmt.getLong(_columnIndexOfSyncedAt),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Streams the logs of one device, newest first. Each call returns its own Flow, fixed to the
   * deviceId passed in.
   */
  public override fun getStaffCallLogsByDevice(deviceId: String): Flow<List<StaffCallLogEntity>> {
    val _sql: String = "SELECT * FROM staff_call_logs WHERE deviceId = ? ORDER BY timestamp DESC"
    // Any write to staff_call_logs makes this query run again, including writes that belong to
    // other devices. An emission can therefore repeat the previous list unchanged.
    return createFlow(db, false, arrayOf("staff_call_logs")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The deviceId is bound again each time the block runs, so every re-query filters on the
        // same id the Flow was created with.
        _stmt.bindText(_argIndex, deviceId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDeviceId: Int = getColumnIndexOrThrow(_stmt, "deviceId")
        val _columnIndexOfStaffName: Int = getColumnIndexOrThrow(_stmt, "staffName")
        val _columnIndexOfStaffPhone: Int = getColumnIndexOrThrow(_stmt, "staffPhone")
        val _columnIndexOfCustomerName: Int = getColumnIndexOrThrow(_stmt, "customerName")
        val _columnIndexOfCustomerPhone: Int = getColumnIndexOrThrow(_stmt, "customerPhone")
        val _columnIndexOfCallType: Int = getColumnIndexOrThrow(_stmt, "callType")
        val _columnIndexOfDurationSeconds: Int = getColumnIndexOrThrow(_stmt, "durationSeconds")
        val _columnIndexOfTimestamp: Int = getColumnIndexOrThrow(_stmt, "timestamp")
        val _columnIndexOfSimSlot: Int = getColumnIndexOrThrow(_stmt, "simSlot")
        val _columnIndexOfLeadStatus: Int = getColumnIndexOrThrow(_stmt, "leadStatus")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfRecordingPath: Int = getColumnIndexOrThrow(_stmt, "recordingPath")
        val _columnIndexOfSyncedAt: Int = getColumnIndexOrThrow(_stmt, "syncedAt")
        val _result: MutableList<StaffCallLogEntity> = mutableListOf()
        // Only rows whose deviceId equals the bound value reach this loop, already in newest-first
        // order.
        while (_stmt.step()) {
          val _item: StaffCallLogEntity
          _item =
              StaffCallLogEntity(
            id = _stmt.getLong(_columnIndexOfId),
            deviceId = _stmt.getText(_columnIndexOfDeviceId),
            staffName = _stmt.getText(_columnIndexOfStaffName),
            staffPhone = _stmt.getText(_columnIndexOfStaffPhone),
            customerName = _stmt.getText(_columnIndexOfCustomerName),
            customerPhone = _stmt.getText(_columnIndexOfCustomerPhone),
            callType = _stmt.getText(_columnIndexOfCallType),
            durationSeconds = _stmt.getLong(_columnIndexOfDurationSeconds).toInt(),
            timestamp = _stmt.getLong(_columnIndexOfTimestamp),
            simSlot = _stmt.getLong(_columnIndexOfSimSlot).toInt(),
            leadStatus = _stmt.getText(_columnIndexOfLeadStatus),
            notes = _stmt.getText(_columnIndexOfNotes),
            recordingPath = _stmt.getText(_columnIndexOfRecordingPath),
            syncedAt = _stmt.getLong(_columnIndexOfSyncedAt),
          )
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every call log of every device; missed calls and all other call types are included.
   */
  public override suspend fun getTotalStaffCallsCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM staff_call_logs"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields one row, with the value 0 for an empty table, so the else branch
        // does not run for an empty table.
        if (_stmt.step()) {
          val _tmp: Int
          // The Long count is narrowed to an Int with toInt before it is returned.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Adds up durationSeconds over all logs and returns the total in seconds as a Long.
   */
  public override suspend fun getTotalStaffTalkTimeSeconds(): Long {
    // SUM over no rows gives NULL in SQL, and COALESCE turns that NULL into 0. With two logs of 30
    // and 45 seconds the result is 75; with an empty table it is 0.
    val _sql: String = "SELECT COALESCE(SUM(durationSeconds), 0) FROM staff_call_logs"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          // Read as a Long and returned unchanged, unlike the COUNT methods, which narrow to Int.
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts only logs whose callType equals the text 'MISSED' exactly; every other callType value
   * is excluded.
   */
  public override suspend fun getMissedStaffCallsCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM staff_call_logs WHERE callType = 'MISSED'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // One row always comes back, so an absence of missed calls shows up as 0.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the device row for deviceId. A deviceId with no stored row deletes nothing and does
   * not throw.
   */
  public override suspend fun deleteStaffDevice(deviceId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM staff_devices WHERE deviceId = ?"
    // use closes the prepared statement after it runs, including when step throws.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, deviceId)
      // A DELETE returns no rows, so a single step runs it to completion and its boolean result is
      // not needed.
      _stmt.step()
    }
  }

  /**
   * Marks a device as revoked instead of deleting it. The row stays visible to getAllStaffDevices
   * and to the lookups by id, code and phone, but drops out of getActiveStaffDevices.
   */
  public override suspend fun revokeStaffDevice(deviceId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE staff_devices SET pairingStatus = 'REVOKED' WHERE deviceId = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, deviceId)
      // Runs the UPDATE. An unknown deviceId changes no row, and the write still notifies Flows
      // that watch staff_devices.
      _stmt.step()
    }
  }

  /**
   * Removes every call log of one device. The statement names only staff_call_logs;
   * deleteStaffDevice is the call that removes the device row itself.
   */
  public override suspend fun deleteLogsForDevice(deviceId: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM staff_call_logs WHERE deviceId = ?"
    // The single parameter takes the deviceId, and one step deletes all matching rows together.
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, deviceId)
      _stmt.step()
    }
  }

  /**
   * Deletes one log by its id, which is bound as a Long. An id with no matching row changes
   * nothing.
   */
  public override suspend fun deleteStaffCallLog(id: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM staff_call_logs WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Empties staff_devices with one statement inside a transaction. The statement leaves
   * staff_call_logs as it is.
   */
  public override suspend fun clearAllStaffDevices(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM staff_devices"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Empties staff_call_logs. Device rows and the counters stored on them, such as totalCallsToday,
   * are left as they are.
   */
  public override suspend fun clearAllStaffCallLogs(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM staff_call_logs"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Lists the type converter classes this DAO needs. The list is empty because every column here
   * is read directly as text, an integer or a real value.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

/** Binds the 28 staff_devices columns in the order the insert and the update list them. */
private fun bindStaffDevice(statement: SQLiteStatement, entity: StaffDeviceEntity) {
  statement.bindText(1, entity.deviceId)
  statement.bindText(2, entity.staffName)
  statement.bindText(3, entity.staffPhone)
  statement.bindText(4, entity.department)
  statement.bindText(5, entity.role)
  statement.bindText(6, entity.pairingCode)
  statement.bindText(7, entity.pairingStatus)
  statement.bindLong(8, entity.lastSyncTimestamp)
  statement.bindText(9, entity.deviceModel)
  statement.bindLong(10, entity.batteryLevel.toLong())
  statement.bindLong(11, entity.totalCallsToday.toLong())
  statement.bindLong(12, entity.totalTalkTimeSeconds)
  statement.bindLong(13, entity.leadsGenerated.toLong())
  statement.bindLong(14, if (entity.isOnline) 1L else 0L)
  statement.bindLong(15, entity.createdAt)
  statement.bindDouble(16, entity.monthlySalesTarget)
  statement.bindDouble(17, entity.monthlySalesAchieved)
  statement.bindLong(18, entity.targetDealsCount.toLong())
  statement.bindLong(19, entity.achievedDealsCount.toLong())
  statement.bindDouble(20, entity.commissionRatePercent)
  statement.bindDouble(21, entity.calculatedIncentive)
  statement.bindText(22, entity.incentiveStatus)
  statement.bindText(23, entity.targetMonth)
  statement.bindDouble(24, entity.latitude)
  statement.bindDouble(25, entity.longitude)
  statement.bindDouble(26, entity.accuracy.toDouble())
  statement.bindText(27, entity.locationAddress)
  statement.bindLong(28, entity.locationTimestamp)
}

private const val STAFF_DEVICE_COLUMNS: String = "`deviceId`,`staffName`,`staffPhone`,`department`,`role`,`pairingCode`,`pairingStatus`,`lastSyncTimestamp`,`deviceModel`,`batteryLevel`,`totalCallsToday`,`totalTalkTimeSeconds`,`leadsGenerated`,`isOnline`,`createdAt`,`monthlySalesTarget`,`monthlySalesAchieved`,`targetDealsCount`,`achievedDealsCount`,`commissionRatePercent`,`calculatedIncentive`,`incentiveStatus`,`targetMonth`,`latitude`,`longitude`,`accuracy`,`locationAddress`,`locationTimestamp`"

/** INSERT OR REPLACE for staff_devices, keyed by deviceId. */
private class StaffDeviceEntityInsertAdapter : EntityInsertAdapter<StaffDeviceEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `staff_devices` ($STAFF_DEVICE_COLUMNS) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: StaffDeviceEntity) {
    bindStaffDevice(statement, entity)
  }
}

/** UPDATE OR ABORT for staff_devices: rewrites every column of the row with the entity's deviceId. */
private class StaffDeviceEntityUpdateAdapter : EntityDeleteOrUpdateAdapter<StaffDeviceEntity>() {
  protected override fun createQuery(): String = "UPDATE OR ABORT `staff_devices` SET " +
      STAFF_DEVICE_COLUMNS.split(",").joinToString(",") { "$it = ?" } + " WHERE `deviceId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: StaffDeviceEntity) {
    bindStaffDevice(statement, entity)
    statement.bindText(29, entity.deviceId)
  }
}

/** INSERT OR REPLACE for staff_call_logs; an id of 0 lets SQLite choose the key. */
private open class StaffCallLogEntityInsertAdapter : EntityInsertAdapter<StaffCallLogEntity>() {
  protected override fun createQuery(): String = "INSERT OR REPLACE INTO `staff_call_logs` (`id`,`deviceId`,`staffName`,`staffPhone`,`customerName`,`customerPhone`,`callType`,`durationSeconds`,`timestamp`,`simSlot`,`leadStatus`,`notes`,`recordingPath`,`syncedAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: StaffCallLogEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.deviceId)
    statement.bindText(3, entity.staffName)
    statement.bindText(4, entity.staffPhone)
    statement.bindText(5, entity.customerName)
    statement.bindText(6, entity.customerPhone)
    statement.bindText(7, entity.callType)
    statement.bindLong(8, entity.durationSeconds.toLong())
    statement.bindLong(9, entity.timestamp)
    statement.bindLong(10, entity.simSlot.toLong())
    statement.bindText(11, entity.leadStatus)
    statement.bindText(12, entity.notes)
    statement.bindText(13, entity.recordingPath)
    statement.bindLong(14, entity.syncedAt)
  }
}

/** The list path's own adapter object; it writes exactly as the single-row one does. */
private class StaffCallLogEntityBatchInsertAdapter : StaffCallLogEntityInsertAdapter()
