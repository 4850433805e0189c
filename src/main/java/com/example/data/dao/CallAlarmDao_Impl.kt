/*
 * Stores and reads alarm records in the call_alarms table of a RoomDatabase, converting each
 * CallAlarmEntity to a 22-column row and back. Writes go through three statement adapters built
 * once in the init block, or through statements prepared on the spot. Each write runs inside
 * performSuspending with write access and a transaction. One-shot reads run read-only without a
 * transaction. Three queries are returned as Flows from createFlow, which reruns the query and
 * emits a new list whenever call_alarms is invalidated, so changes made through this database
 * reach collectors without polling. Every read looks up columns by name and fills the entity
 * constructor in positional order, turning 0/1 integers into Booleans and Longs into Ints.
 */
package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.CallAlarmEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Holds only the database and the three adapters and keeps no row data between calls. Every method
 * prepares, uses and closes its own statement, so no statement outlives the call that opened it.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL")
public class CallAlarmDao_Impl(
  __db: RoomDatabase,
) : CallAlarmDao {
  /**
   * The database that every read, write and Flow runs against. It is assigned once in init and
   * never reassigned.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter whose createQuery and bind must agree placeholder for placeholder: 22 columns,
   * 22 parameters, bound from index 1.
   */
  private val __insertAdapterOfCallAlarmEntity: EntityInsertAdapter<CallAlarmEntity>

  /**
   * Deletes by primary key alone. Every other field of the passed entity is ignored, so a stale
   * copy with the right id still removes the row.
   */
  private val __deleteAdapterOfCallAlarmEntity: EntityDeleteOrUpdateAdapter<CallAlarmEntity>

  /**
   * Rewrites every column of the row whose id equals the entity's id, so fields left at default
   * values in the passed object overwrite what was stored.
   */
  private val __updateAdapterOfCallAlarmEntity: EntityDeleteOrUpdateAdapter<CallAlarmEntity>
  /**
   * The adapters hold only SQL text and bind logic. They get a connection on each call and are
   * reused across all calls.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfCallAlarmEntity = object : EntityInsertAdapter<CallAlarmEntity>() {
      // nullif(?, 0) turns an id of 0 into NULL, which lets SQLite assign the key. An entity with
      // id 0 gets a new key, while id 7 is inserted as 7. If row 7 already exists, OR REPLACE
      // swaps it for this one, as the DAO's REPLACE strategy says, so an edited alarm is saved.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `call_alarms` (`id`,`title`,`contactName`,`targetPhone`,`hour`,`minute`,`repeatType`,`lookbackHours`,`isEnabled`,`lastTriggeredDate`,`alarmType`,`actionType`,`targetDurationSec`,`failsafeEnabled`,`referenceVideoPath`,`referenceMotionSignature`,`createdAt`,`targetType`,`targetDeviceId`,`targetRecipientName`,`taskNotes`,`priority`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Bind positions follow the column list in createQuery one to one. Reordering a column there
      // without changing the index here would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: CallAlarmEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.contactName)
        statement.bindText(4, entity.targetPhone)
        statement.bindLong(5, entity.hour.toLong())
        statement.bindLong(6, entity.minute.toLong())
        statement.bindText(7, entity.repeatType)
        statement.bindLong(8, entity.lookbackHours.toLong())
        // Booleans are stored as integers 1 or 0. The read paths below treat any nonzero value as
        // true.
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.lastTriggeredDate)
        statement.bindText(11, entity.alarmType)
        statement.bindText(12, entity.actionType)
        statement.bindLong(13, entity.targetDurationSec.toLong())
        val _tmp_1: Int = if (entity.failsafeEnabled) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        statement.bindText(15, entity.referenceVideoPath)
        statement.bindText(16, entity.referenceMotionSignature)
        // createdAt is bound as a full Long. hour, minute, lookbackHours and targetDurationSec are
        // Ints widened with toLong(), which never loses a value.
        statement.bindLong(17, entity.createdAt)
        statement.bindText(18, entity.targetType)
        statement.bindText(19, entity.targetDeviceId)
        statement.bindText(20, entity.targetRecipientName)
        statement.bindText(21, entity.taskNotes)
        statement.bindText(22, entity.priority)
      }
    }
    this.__deleteAdapterOfCallAlarmEntity = object : EntityDeleteOrUpdateAdapter<CallAlarmEntity>() {
      // Deleting an entity with id 12 removes row 12 whatever its other fields hold. If no row 12
      // exists, zero rows change and no error is raised.
      protected override fun createQuery(): String = "DELETE FROM `call_alarms` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CallAlarmEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfCallAlarmEntity = object : EntityDeleteOrUpdateAdapter<CallAlarmEntity>() {
      // Both SET id = ? and WHERE id = ? take entity.id, so the key itself never changes. An id
      // with no row updates nothing and raises no error. OR ABORT makes any constraint violation
      // abort only this statement, and the exception reaches the caller.
      protected override fun createQuery(): String = "UPDATE OR ABORT `call_alarms` SET `id` = ?,`title` = ?,`contactName` = ?,`targetPhone` = ?,`hour` = ?,`minute` = ?,`repeatType` = ?,`lookbackHours` = ?,`isEnabled` = ?,`lastTriggeredDate` = ?,`alarmType` = ?,`actionType` = ?,`targetDurationSec` = ?,`failsafeEnabled` = ?,`referenceVideoPath` = ?,`referenceMotionSignature` = ?,`createdAt` = ?,`targetType` = ?,`targetDeviceId` = ?,`targetRecipientName` = ?,`taskNotes` = ?,`priority` = ? WHERE `id` = ?"

      // Parameters 1 to 22 repeat the insert binding exactly. Parameter 23 is the key for the
      // WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: CallAlarmEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.title)
        statement.bindText(3, entity.contactName)
        statement.bindText(4, entity.targetPhone)
        statement.bindLong(5, entity.hour.toLong())
        statement.bindLong(6, entity.minute.toLong())
        statement.bindText(7, entity.repeatType)
        statement.bindLong(8, entity.lookbackHours.toLong())
        val _tmp: Int = if (entity.isEnabled) 1 else 0
        statement.bindLong(9, _tmp.toLong())
        statement.bindText(10, entity.lastTriggeredDate)
        statement.bindText(11, entity.alarmType)
        statement.bindText(12, entity.actionType)
        statement.bindLong(13, entity.targetDurationSec.toLong())
        val _tmp_1: Int = if (entity.failsafeEnabled) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        statement.bindText(15, entity.referenceVideoPath)
        statement.bindText(16, entity.referenceMotionSignature)
        statement.bindLong(17, entity.createdAt)
        statement.bindText(18, entity.targetType)
        statement.bindText(19, entity.targetDeviceId)
        statement.bindText(20, entity.targetRecipientName)
        statement.bindText(21, entity.taskNotes)
        statement.bindText(22, entity.priority)
        // Binding the id a second time fills the WHERE placeholder. An unbound parameter is NULL
        // in SQLite, and WHERE id = NULL matches no row, so leaving it out would make every update
        // silently do nothing.
        statement.bindLong(23, entity.id)
      }
    }
  }

  /**
   * Arguments false, true mean writable and inside a transaction. Returns the rowid of the new
   * row, which is the key SQLite picked when the entity's id was 0, or the entity's own id when
   * it replaced a stored row.
   */
  public override suspend fun insertAlarm(alarm: CallAlarmEntity): Long = performSuspending(__db,
      false, true) { _connection ->
    val _result: Long = __insertAdapterOfCallAlarmEntity.insertAndReturnId(_connection, alarm)
    _result
  }

  /**
   * All rows go in within one transaction. The returned ids line up with the input list by
   * position. A row whose id is already stored replaces it. An empty list returns an empty list.
   */
  public override suspend fun insertAlarms(alarms: List<CallAlarmEntity>): List<Long> =
      performSuspending(__db, false, true) { _connection ->
    val _result: List<Long> = __insertAdapterOfCallAlarmEntity.insertAndReturnIdsList(_connection,
        alarms)
    _result
  }

  /**
   * The adapter's count of affected rows is not passed back, because the method returns Unit. A
   * caller cannot tell whether a row was actually removed.
   */
  public override suspend fun deleteAlarm(alarm: CallAlarmEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __deleteAdapterOfCallAlarmEntity.handle(_connection, alarm)
  }

  /**
   * The row is matched by id. If no row matched, the call completes normally and the caller cannot
   * detect it.
   */
  public override suspend fun updateAlarm(alarm: CallAlarmEntity): Unit = performSuspending(__db,
      false, true) { _connection ->
    __updateAdapterOfCallAlarmEntity.handle(_connection, alarm)
  }

  /**
   * createFlow reruns this query whenever a write invalidates the tables named in its array. If
   * the query ever reads another table, that table must be added there or changes to it will not
   * emit. Rows sort by hour, then minute: 7:30, 8:05, 8:10. Rows with the same time come back in
   * an order the query does not fix.
   */
  public override fun getAllAlarms(): Flow<List<CallAlarmEntity>> {
    val _sql: String = "SELECT * FROM call_alarms ORDER BY hour ASC, minute ASC"
    return createFlow(__db, false, arrayOf("call_alarms")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are looked up by name because SELECT * returns them in table order. This keeps
        // the mapping correct if the table's columns are reordered. A missing column throws here
        // instead of reading the wrong data.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfTargetPhone: Int = getColumnIndexOrThrow(_stmt, "targetPhone")
        val _columnIndexOfHour: Int = getColumnIndexOrThrow(_stmt, "hour")
        val _columnIndexOfMinute: Int = getColumnIndexOrThrow(_stmt, "minute")
        val _columnIndexOfRepeatType: Int = getColumnIndexOrThrow(_stmt, "repeatType")
        val _columnIndexOfLookbackHours: Int = getColumnIndexOrThrow(_stmt, "lookbackHours")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfLastTriggeredDate: Int = getColumnIndexOrThrow(_stmt, "lastTriggeredDate")
        val _columnIndexOfAlarmType: Int = getColumnIndexOrThrow(_stmt, "alarmType")
        val _columnIndexOfActionType: Int = getColumnIndexOrThrow(_stmt, "actionType")
        val _columnIndexOfTargetDurationSec: Int = getColumnIndexOrThrow(_stmt, "targetDurationSec")
        val _columnIndexOfFailsafeEnabled: Int = getColumnIndexOrThrow(_stmt, "failsafeEnabled")
        val _columnIndexOfReferenceVideoPath: Int = getColumnIndexOrThrow(_stmt,
            "referenceVideoPath")
        val _columnIndexOfReferenceMotionSignature: Int = getColumnIndexOrThrow(_stmt,
            "referenceMotionSignature")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfTargetDeviceId: Int = getColumnIndexOrThrow(_stmt, "targetDeviceId")
        val _columnIndexOfTargetRecipientName: Int = getColumnIndexOrThrow(_stmt,
            "targetRecipientName")
        val _columnIndexOfTaskNotes: Int = getColumnIndexOrThrow(_stmt, "taskNotes")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        // An empty table produces an empty list, never null.
        val _result: MutableList<CallAlarmEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: CallAlarmEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpTargetPhone: String
          _tmpTargetPhone = _stmt.getText(_columnIndexOfTargetPhone)
          val _tmpHour: Int
          // The stored integer is read as a Long and narrowed with toInt(), which keeps only the
          // low 32 bits. A value outside the Int range would wrap around instead of failing.
          _tmpHour = _stmt.getLong(_columnIndexOfHour).toInt()
          val _tmpMinute: Int
          _tmpMinute = _stmt.getLong(_columnIndexOfMinute).toInt()
          val _tmpRepeatType: String
          _tmpRepeatType = _stmt.getText(_columnIndexOfRepeatType)
          val _tmpLookbackHours: Int
          _tmpLookbackHours = _stmt.getLong(_columnIndexOfLookbackHours).toInt()
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          // Any nonzero stored value reads as true: 1 gives true, 0 gives false, 2 also gives
          // true.
          _tmpIsEnabled = _tmp != 0
          val _tmpLastTriggeredDate: String
          _tmpLastTriggeredDate = _stmt.getText(_columnIndexOfLastTriggeredDate)
          val _tmpAlarmType: String
          _tmpAlarmType = _stmt.getText(_columnIndexOfAlarmType)
          val _tmpActionType: String
          _tmpActionType = _stmt.getText(_columnIndexOfActionType)
          val _tmpTargetDurationSec: Int
          _tmpTargetDurationSec = _stmt.getLong(_columnIndexOfTargetDurationSec).toInt()
          val _tmpFailsafeEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFailsafeEnabled).toInt()
          _tmpFailsafeEnabled = _tmp_1 != 0
          val _tmpReferenceVideoPath: String
          _tmpReferenceVideoPath = _stmt.getText(_columnIndexOfReferenceVideoPath)
          val _tmpReferenceMotionSignature: String
          _tmpReferenceMotionSignature = _stmt.getText(_columnIndexOfReferenceMotionSignature)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpTargetDeviceId: String
          _tmpTargetDeviceId = _stmt.getText(_columnIndexOfTargetDeviceId)
          val _tmpTargetRecipientName: String
          _tmpTargetRecipientName = _stmt.getText(_columnIndexOfTargetRecipientName)
          val _tmpTaskNotes: String
          _tmpTaskNotes = _stmt.getText(_columnIndexOfTaskNotes)
          val _tmpPriority: String
          _tmpPriority = _stmt.getText(_columnIndexOfPriority)
          // Arguments are positional and must follow CallAlarmEntity's constructor order. Swapping
          // two String arguments would still compile but would put each value in the other field.
          _item =
              CallAlarmEntity(_tmpId,_tmpTitle,_tmpContactName,_tmpTargetPhone,_tmpHour,_tmpMinute,_tmpRepeatType,_tmpLookbackHours,_tmpIsEnabled,_tmpLastTriggeredDate,_tmpAlarmType,_tmpActionType,_tmpTargetDurationSec,_tmpFailsafeEnabled,_tmpReferenceVideoPath,_tmpReferenceMotionSignature,_tmpCreatedAt,_tmpTargetType,_tmpTargetDeviceId,_tmpTargetRecipientName,_tmpTaskNotes,_tmpPriority)
          _result.add(_item)
        }
        // The finished list is the block's result and becomes the next value the Flow emits.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Arguments true, false mean read-only with no transaction. This returns a single snapshot,
   * unlike the Flow queries.
   */
  public override suspend fun getAlarmById(id: Long): CallAlarmEntity? {
    val _sql: String = "SELECT * FROM call_alarms WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameter 1 is the only placeholder in the query and takes the requested key.
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfTargetPhone: Int = getColumnIndexOrThrow(_stmt, "targetPhone")
        val _columnIndexOfHour: Int = getColumnIndexOrThrow(_stmt, "hour")
        val _columnIndexOfMinute: Int = getColumnIndexOrThrow(_stmt, "minute")
        val _columnIndexOfRepeatType: Int = getColumnIndexOrThrow(_stmt, "repeatType")
        val _columnIndexOfLookbackHours: Int = getColumnIndexOrThrow(_stmt, "lookbackHours")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfLastTriggeredDate: Int = getColumnIndexOrThrow(_stmt, "lastTriggeredDate")
        val _columnIndexOfAlarmType: Int = getColumnIndexOrThrow(_stmt, "alarmType")
        val _columnIndexOfActionType: Int = getColumnIndexOrThrow(_stmt, "actionType")
        val _columnIndexOfTargetDurationSec: Int = getColumnIndexOrThrow(_stmt, "targetDurationSec")
        val _columnIndexOfFailsafeEnabled: Int = getColumnIndexOrThrow(_stmt, "failsafeEnabled")
        val _columnIndexOfReferenceVideoPath: Int = getColumnIndexOrThrow(_stmt,
            "referenceVideoPath")
        val _columnIndexOfReferenceMotionSignature: Int = getColumnIndexOrThrow(_stmt,
            "referenceMotionSignature")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfTargetDeviceId: Int = getColumnIndexOrThrow(_stmt, "targetDeviceId")
        val _columnIndexOfTargetRecipientName: Int = getColumnIndexOrThrow(_stmt,
            "targetRecipientName")
        val _columnIndexOfTaskNotes: Int = getColumnIndexOrThrow(_stmt, "taskNotes")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _result: CallAlarmEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpTargetPhone: String
          _tmpTargetPhone = _stmt.getText(_columnIndexOfTargetPhone)
          val _tmpHour: Int
          _tmpHour = _stmt.getLong(_columnIndexOfHour).toInt()
          val _tmpMinute: Int
          _tmpMinute = _stmt.getLong(_columnIndexOfMinute).toInt()
          val _tmpRepeatType: String
          _tmpRepeatType = _stmt.getText(_columnIndexOfRepeatType)
          val _tmpLookbackHours: Int
          _tmpLookbackHours = _stmt.getLong(_columnIndexOfLookbackHours).toInt()
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpLastTriggeredDate: String
          _tmpLastTriggeredDate = _stmt.getText(_columnIndexOfLastTriggeredDate)
          val _tmpAlarmType: String
          _tmpAlarmType = _stmt.getText(_columnIndexOfAlarmType)
          val _tmpActionType: String
          _tmpActionType = _stmt.getText(_columnIndexOfActionType)
          val _tmpTargetDurationSec: Int
          _tmpTargetDurationSec = _stmt.getLong(_columnIndexOfTargetDurationSec).toInt()
          val _tmpFailsafeEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFailsafeEnabled).toInt()
          _tmpFailsafeEnabled = _tmp_1 != 0
          val _tmpReferenceVideoPath: String
          _tmpReferenceVideoPath = _stmt.getText(_columnIndexOfReferenceVideoPath)
          val _tmpReferenceMotionSignature: String
          _tmpReferenceMotionSignature = _stmt.getText(_columnIndexOfReferenceMotionSignature)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpTargetDeviceId: String
          _tmpTargetDeviceId = _stmt.getText(_columnIndexOfTargetDeviceId)
          val _tmpTargetRecipientName: String
          _tmpTargetRecipientName = _stmt.getText(_columnIndexOfTargetRecipientName)
          val _tmpTaskNotes: String
          _tmpTaskNotes = _stmt.getText(_columnIndexOfTaskNotes)
          val _tmpPriority: String
          _tmpPriority = _stmt.getText(_columnIndexOfPriority)
          _result =
              CallAlarmEntity(_tmpId,_tmpTitle,_tmpContactName,_tmpTargetPhone,_tmpHour,_tmpMinute,_tmpRepeatType,_tmpLookbackHours,_tmpIsEnabled,_tmpLastTriggeredDate,_tmpAlarmType,_tmpActionType,_tmpTargetDurationSec,_tmpFailsafeEnabled,_tmpReferenceVideoPath,_tmpReferenceMotionSignature,_tmpCreatedAt,_tmpTargetType,_tmpTargetDeviceId,_tmpTargetRecipientName,_tmpTaskNotes,_tmpPriority)
        } else {
          // An id with no row yields null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns a one-time snapshot, not a Flow, so later changes are not reflected. The query has no
   * ORDER BY, so it does not define the row order. Callers that need time order have to sort the
   * list themselves.
   */
  public override suspend fun getActiveAlarms(): List<CallAlarmEntity> {
    // This class only ever writes 1 or 0 for isEnabled, so matching exactly 1 selects the same
    // rows that the mapping below reads as enabled.
    val _sql: String = "SELECT * FROM call_alarms WHERE isEnabled = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfTargetPhone: Int = getColumnIndexOrThrow(_stmt, "targetPhone")
        val _columnIndexOfHour: Int = getColumnIndexOrThrow(_stmt, "hour")
        val _columnIndexOfMinute: Int = getColumnIndexOrThrow(_stmt, "minute")
        val _columnIndexOfRepeatType: Int = getColumnIndexOrThrow(_stmt, "repeatType")
        val _columnIndexOfLookbackHours: Int = getColumnIndexOrThrow(_stmt, "lookbackHours")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfLastTriggeredDate: Int = getColumnIndexOrThrow(_stmt, "lastTriggeredDate")
        val _columnIndexOfAlarmType: Int = getColumnIndexOrThrow(_stmt, "alarmType")
        val _columnIndexOfActionType: Int = getColumnIndexOrThrow(_stmt, "actionType")
        val _columnIndexOfTargetDurationSec: Int = getColumnIndexOrThrow(_stmt, "targetDurationSec")
        val _columnIndexOfFailsafeEnabled: Int = getColumnIndexOrThrow(_stmt, "failsafeEnabled")
        val _columnIndexOfReferenceVideoPath: Int = getColumnIndexOrThrow(_stmt,
            "referenceVideoPath")
        val _columnIndexOfReferenceMotionSignature: Int = getColumnIndexOrThrow(_stmt,
            "referenceMotionSignature")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfTargetDeviceId: Int = getColumnIndexOrThrow(_stmt, "targetDeviceId")
        val _columnIndexOfTargetRecipientName: Int = getColumnIndexOrThrow(_stmt,
            "targetRecipientName")
        val _columnIndexOfTaskNotes: Int = getColumnIndexOrThrow(_stmt, "taskNotes")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        // If no alarm is enabled, the result is an empty list.
        val _result: MutableList<CallAlarmEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallAlarmEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpTargetPhone: String
          _tmpTargetPhone = _stmt.getText(_columnIndexOfTargetPhone)
          val _tmpHour: Int
          _tmpHour = _stmt.getLong(_columnIndexOfHour).toInt()
          val _tmpMinute: Int
          _tmpMinute = _stmt.getLong(_columnIndexOfMinute).toInt()
          val _tmpRepeatType: String
          _tmpRepeatType = _stmt.getText(_columnIndexOfRepeatType)
          val _tmpLookbackHours: Int
          _tmpLookbackHours = _stmt.getLong(_columnIndexOfLookbackHours).toInt()
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpLastTriggeredDate: String
          _tmpLastTriggeredDate = _stmt.getText(_columnIndexOfLastTriggeredDate)
          val _tmpAlarmType: String
          _tmpAlarmType = _stmt.getText(_columnIndexOfAlarmType)
          val _tmpActionType: String
          _tmpActionType = _stmt.getText(_columnIndexOfActionType)
          val _tmpTargetDurationSec: Int
          _tmpTargetDurationSec = _stmt.getLong(_columnIndexOfTargetDurationSec).toInt()
          val _tmpFailsafeEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFailsafeEnabled).toInt()
          _tmpFailsafeEnabled = _tmp_1 != 0
          val _tmpReferenceVideoPath: String
          _tmpReferenceVideoPath = _stmt.getText(_columnIndexOfReferenceVideoPath)
          val _tmpReferenceMotionSignature: String
          _tmpReferenceMotionSignature = _stmt.getText(_columnIndexOfReferenceMotionSignature)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpTargetDeviceId: String
          _tmpTargetDeviceId = _stmt.getText(_columnIndexOfTargetDeviceId)
          val _tmpTargetRecipientName: String
          _tmpTargetRecipientName = _stmt.getText(_columnIndexOfTargetRecipientName)
          val _tmpTaskNotes: String
          _tmpTaskNotes = _stmt.getText(_columnIndexOfTaskNotes)
          val _tmpPriority: String
          _tmpPriority = _stmt.getText(_columnIndexOfPriority)
          _item = CallAlarmEntity(_tmpId, _tmpTitle,
              _tmpContactName, _tmpTargetPhone, _tmpHour, _tmpMinute, _tmpRepeatType,
              _tmpLookbackHours, _tmpIsEnabled, _tmpLastTriggeredDate, _tmpAlarmType,
              _tmpActionType, _tmpTargetDurationSec, _tmpFailsafeEnabled, _tmpReferenceVideoPath,
              _tmpReferenceMotionSignature, _tmpCreatedAt, _tmpTargetType, _tmpTargetDeviceId,
              _tmpTargetRecipientName, _tmpTaskNotes, _tmpPriority)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches alarmType by exact equality with the given text. Each call builds its own Flow, which
   * reruns on any change to call_alarms, including changes to rows of other types.
   */
  public override fun getAlarmsByType(type: String): Flow<List<CallAlarmEntity>> {
    val _sql: String = "SELECT * FROM call_alarms WHERE alarmType = ? ORDER BY hour ASC, minute ASC"
    return createFlow(__db, false, arrayOf("call_alarms")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The type is captured by the block and bound again on every rerun, so each emission
        // filters by the same value.
        _stmt.bindText(_argIndex, type)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfTargetPhone: Int = getColumnIndexOrThrow(_stmt, "targetPhone")
        val _columnIndexOfHour: Int = getColumnIndexOrThrow(_stmt, "hour")
        val _columnIndexOfMinute: Int = getColumnIndexOrThrow(_stmt, "minute")
        val _columnIndexOfRepeatType: Int = getColumnIndexOrThrow(_stmt, "repeatType")
        val _columnIndexOfLookbackHours: Int = getColumnIndexOrThrow(_stmt, "lookbackHours")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfLastTriggeredDate: Int = getColumnIndexOrThrow(_stmt, "lastTriggeredDate")
        val _columnIndexOfAlarmType: Int = getColumnIndexOrThrow(_stmt, "alarmType")
        val _columnIndexOfActionType: Int = getColumnIndexOrThrow(_stmt, "actionType")
        val _columnIndexOfTargetDurationSec: Int = getColumnIndexOrThrow(_stmt, "targetDurationSec")
        val _columnIndexOfFailsafeEnabled: Int = getColumnIndexOrThrow(_stmt, "failsafeEnabled")
        val _columnIndexOfReferenceVideoPath: Int = getColumnIndexOrThrow(_stmt,
            "referenceVideoPath")
        val _columnIndexOfReferenceMotionSignature: Int = getColumnIndexOrThrow(_stmt,
            "referenceMotionSignature")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfTargetDeviceId: Int = getColumnIndexOrThrow(_stmt, "targetDeviceId")
        val _columnIndexOfTargetRecipientName: Int = getColumnIndexOrThrow(_stmt,
            "targetRecipientName")
        val _columnIndexOfTaskNotes: Int = getColumnIndexOrThrow(_stmt, "taskNotes")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _result: MutableList<CallAlarmEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallAlarmEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpTargetPhone: String
          _tmpTargetPhone = _stmt.getText(_columnIndexOfTargetPhone)
          val _tmpHour: Int
          _tmpHour = _stmt.getLong(_columnIndexOfHour).toInt()
          val _tmpMinute: Int
          _tmpMinute = _stmt.getLong(_columnIndexOfMinute).toInt()
          val _tmpRepeatType: String
          _tmpRepeatType = _stmt.getText(_columnIndexOfRepeatType)
          val _tmpLookbackHours: Int
          _tmpLookbackHours = _stmt.getLong(_columnIndexOfLookbackHours).toInt()
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpLastTriggeredDate: String
          _tmpLastTriggeredDate = _stmt.getText(_columnIndexOfLastTriggeredDate)
          val _tmpAlarmType: String
          _tmpAlarmType = _stmt.getText(_columnIndexOfAlarmType)
          val _tmpActionType: String
          _tmpActionType = _stmt.getText(_columnIndexOfActionType)
          val _tmpTargetDurationSec: Int
          _tmpTargetDurationSec = _stmt.getLong(_columnIndexOfTargetDurationSec).toInt()
          val _tmpFailsafeEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFailsafeEnabled).toInt()
          _tmpFailsafeEnabled = _tmp_1 != 0
          val _tmpReferenceVideoPath: String
          _tmpReferenceVideoPath = _stmt.getText(_columnIndexOfReferenceVideoPath)
          val _tmpReferenceMotionSignature: String
          _tmpReferenceMotionSignature = _stmt.getText(_columnIndexOfReferenceMotionSignature)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpTargetDeviceId: String
          _tmpTargetDeviceId = _stmt.getText(_columnIndexOfTargetDeviceId)
          val _tmpTargetRecipientName: String
          _tmpTargetRecipientName = _stmt.getText(_columnIndexOfTargetRecipientName)
          val _tmpTaskNotes: String
          _tmpTaskNotes = _stmt.getText(_columnIndexOfTaskNotes)
          val _tmpPriority: String
          _tmpPriority = _stmt.getText(_columnIndexOfPriority)
          _item = CallAlarmEntity(_tmpId, _tmpTitle,
              _tmpContactName, _tmpTargetPhone, _tmpHour, _tmpMinute, _tmpRepeatType,
              _tmpLookbackHours, _tmpIsEnabled, _tmpLastTriggeredDate, _tmpAlarmType,
              _tmpActionType, _tmpTargetDurationSec, _tmpFailsafeEnabled, _tmpReferenceVideoPath,
              _tmpReferenceMotionSignature, _tmpCreatedAt, _tmpTargetType, _tmpTargetDeviceId,
              _tmpTargetRecipientName, _tmpTaskNotes, _tmpPriority)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun searchAlarms(query: String): Flow<List<CallAlarmEntity>> {
    // Each LIKE wraps the query in % on both sides, so this is a substring search over title,
    // contactName and targetPhone. The conditions are joined by OR, so a row appears once even if
    // several columns match. "ann" matches a title "Joanna" or a contactName "Ann". A % or _
    // inside the query acts as a wildcard, and an empty query matches every row with a non-null
    // value in those columns.
    val _sql: String =
        "SELECT * FROM call_alarms WHERE title LIKE '%' || ? || '%' OR contactName LIKE '%' || ? || '%' OR targetPhone LIKE '%' || ? || '%' ORDER BY hour ASC, minute ASC"
    return createFlow(__db, false, arrayOf("call_alarms")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // All three placeholders need the same text. An unbound one would be NULL, LIKE against
        // NULL is never true, and that column would stop matching.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfContactName: Int = getColumnIndexOrThrow(_stmt, "contactName")
        val _columnIndexOfTargetPhone: Int = getColumnIndexOrThrow(_stmt, "targetPhone")
        val _columnIndexOfHour: Int = getColumnIndexOrThrow(_stmt, "hour")
        val _columnIndexOfMinute: Int = getColumnIndexOrThrow(_stmt, "minute")
        val _columnIndexOfRepeatType: Int = getColumnIndexOrThrow(_stmt, "repeatType")
        val _columnIndexOfLookbackHours: Int = getColumnIndexOrThrow(_stmt, "lookbackHours")
        val _columnIndexOfEnabled: Int = getColumnIndexOrThrow(_stmt, "isEnabled")
        val _columnIndexOfLastTriggeredDate: Int = getColumnIndexOrThrow(_stmt, "lastTriggeredDate")
        val _columnIndexOfAlarmType: Int = getColumnIndexOrThrow(_stmt, "alarmType")
        val _columnIndexOfActionType: Int = getColumnIndexOrThrow(_stmt, "actionType")
        val _columnIndexOfTargetDurationSec: Int = getColumnIndexOrThrow(_stmt, "targetDurationSec")
        val _columnIndexOfFailsafeEnabled: Int = getColumnIndexOrThrow(_stmt, "failsafeEnabled")
        val _columnIndexOfReferenceVideoPath: Int = getColumnIndexOrThrow(_stmt,
            "referenceVideoPath")
        val _columnIndexOfReferenceMotionSignature: Int = getColumnIndexOrThrow(_stmt,
            "referenceMotionSignature")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfTargetType: Int = getColumnIndexOrThrow(_stmt, "targetType")
        val _columnIndexOfTargetDeviceId: Int = getColumnIndexOrThrow(_stmt, "targetDeviceId")
        val _columnIndexOfTargetRecipientName: Int = getColumnIndexOrThrow(_stmt,
            "targetRecipientName")
        val _columnIndexOfTaskNotes: Int = getColumnIndexOrThrow(_stmt, "taskNotes")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _result: MutableList<CallAlarmEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallAlarmEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpContactName: String
          _tmpContactName = _stmt.getText(_columnIndexOfContactName)
          val _tmpTargetPhone: String
          _tmpTargetPhone = _stmt.getText(_columnIndexOfTargetPhone)
          val _tmpHour: Int
          _tmpHour = _stmt.getLong(_columnIndexOfHour).toInt()
          val _tmpMinute: Int
          _tmpMinute = _stmt.getLong(_columnIndexOfMinute).toInt()
          val _tmpRepeatType: String
          _tmpRepeatType = _stmt.getText(_columnIndexOfRepeatType)
          val _tmpLookbackHours: Int
          _tmpLookbackHours = _stmt.getLong(_columnIndexOfLookbackHours).toInt()
          val _tmpIsEnabled: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfEnabled).toInt()
          _tmpIsEnabled = _tmp != 0
          val _tmpLastTriggeredDate: String
          _tmpLastTriggeredDate = _stmt.getText(_columnIndexOfLastTriggeredDate)
          val _tmpAlarmType: String
          _tmpAlarmType = _stmt.getText(_columnIndexOfAlarmType)
          val _tmpActionType: String
          _tmpActionType = _stmt.getText(_columnIndexOfActionType)
          val _tmpTargetDurationSec: Int
          _tmpTargetDurationSec = _stmt.getLong(_columnIndexOfTargetDurationSec).toInt()
          val _tmpFailsafeEnabled: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfFailsafeEnabled).toInt()
          _tmpFailsafeEnabled = _tmp_1 != 0
          val _tmpReferenceVideoPath: String
          _tmpReferenceVideoPath = _stmt.getText(_columnIndexOfReferenceVideoPath)
          val _tmpReferenceMotionSignature: String
          _tmpReferenceMotionSignature = _stmt.getText(_columnIndexOfReferenceMotionSignature)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpTargetType: String
          _tmpTargetType = _stmt.getText(_columnIndexOfTargetType)
          val _tmpTargetDeviceId: String
          _tmpTargetDeviceId = _stmt.getText(_columnIndexOfTargetDeviceId)
          val _tmpTargetRecipientName: String
          _tmpTargetRecipientName = _stmt.getText(_columnIndexOfTargetRecipientName)
          val _tmpTaskNotes: String
          _tmpTaskNotes = _stmt.getText(_columnIndexOfTaskNotes)
          val _tmpPriority: String
          _tmpPriority = _stmt.getText(_columnIndexOfPriority)
          _item = CallAlarmEntity(_tmpId, _tmpTitle,
              _tmpContactName, _tmpTargetPhone, _tmpHour, _tmpMinute, _tmpRepeatType,
              _tmpLookbackHours, _tmpIsEnabled, _tmpLastTriggeredDate, _tmpAlarmType,
              _tmpActionType, _tmpTargetDurationSec, _tmpFailsafeEnabled, _tmpReferenceVideoPath,
              _tmpReferenceMotionSignature, _tmpCreatedAt, _tmpTargetType, _tmpTargetDeviceId,
              _tmpTargetRecipientName, _tmpTaskNotes, _tmpPriority)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A read-only snapshot of the number of rows.
   */
  public override suspend fun getAlarmCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM call_alarms"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always returns exactly one row, so an empty table gives 0 through this branch.
        // The else branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // Column 0 is the only result column. The count is narrowed from Long to Int.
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
   * Has the same effect as deleteAlarm but needs only the key. step() runs the DELETE. An unknown
   * id removes nothing and raises no error.
   */
  public override suspend fun deleteAlarmById(id: Long): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM call_alarms WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The key fills the only placeholder.
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row whose flag is 0, which is every alarm last written as disabled. The Flows
   * over call_alarms then rerun and drop those rows from their lists.
   */
  public override suspend fun deleteAllInactiveAlarms(): Unit = performSuspending(__db, false, true)
      { _connection ->
    val _sql: String = "DELETE FROM call_alarms WHERE isEnabled = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A DELETE produces no result rows, so a single step() runs it to completion.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * One statement removes every row. Each Flow over call_alarms then reruns and emits an empty
   * list.
   */
  public override suspend fun deleteAllAlarms(): Unit = performSuspending(__db, false, true) {
      _connection ->
    val _sql: String = "DELETE FROM call_alarms"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Changes only the isEnabled column and leaves the rest of the row as stored, unlike
   * updateAlarm, which rewrites every column. setAlarmEnabled(4, false) binds 0, then 4. An
   * unknown id changes nothing.
   */
  public override suspend fun setAlarmEnabled(id: Long, enabled: Boolean): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE call_alarms SET isEnabled = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Uses the same 1/0 encoding as the adapters, so getActiveAlarms, which matches isEnabled =
      // 1, sees the change.
      val _tmp: Int = if (enabled) 1 else 0
      _stmt.bindLong(_argIndex, _tmp.toLong())
      _argIndex = 2
      // The key goes to parameter 2 because the SET placeholder comes before the WHERE placeholder
      // in the SQL.
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes the given text into lastTriggeredDate exactly as passed, with no format check, and
   * touches no other column. An id with no row updates nothing.
   */
  public override suspend fun updateLastTriggered(id: Long, date: String): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE call_alarms SET lastTriggeredDate = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // The date fills the SET placeholder first and the key fills the WHERE placeholder second,
      // matching their order in the SQL.
      _stmt.bindText(_argIndex, date)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Returns an empty list because every column maps directly to Long, Int, String or Boolean, so
   * no type converters are needed.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
