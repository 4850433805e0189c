/*
 * Implements ParentalDao on a RoomDatabase, in the form Room 2.7 generates. The single parental
 * link row and the family member rows are written through INSERT OR REPLACE adapters, members are
 * rewritten by id through an UPDATE OR REPLACE adapter, and the two Flows come from createFlow and
 * run again whenever their table changes. Every statement is closed in a finally block.
 */
package com.example.`data`.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.`data`.model.FamilyMemberEntity
import com.example.`data`.model.ParentalLinkEntity

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ParentalDao_Impl(
  __db: RoomDatabase,
) : ParentalDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfParentalLinkEntity: EntityInsertAdapter<ParentalLinkEntity>

  private val __insertAdapterOfFamilyMemberEntity: EntityInsertAdapter<FamilyMemberEntity>

  private val __updateAdapterOfFamilyMemberEntity: EntityDeleteOrUpdateAdapter<FamilyMemberEntity>
  init {
    this.__db = __db
    this.__insertAdapterOfParentalLinkEntity = object : EntityInsertAdapter<ParentalLinkEntity>() {
      // The id has no nullif: parental_links is keyed by the id the entity carries.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `parental_links` (`id`,`role`,`groupCode`,`groupName`,`parentName`,`parentPhone`,`memberName`,`memberPhone`,`parentPin`,`isLocked`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ParentalLinkEntity) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.role)
        statement.bindText(3, entity.groupCode)
        statement.bindText(4, entity.groupName)
        statement.bindText(5, entity.parentName)
        statement.bindText(6, entity.parentPhone)
        statement.bindText(7, entity.memberName)
        statement.bindText(8, entity.memberPhone)
        statement.bindText(9, entity.parentPin)
        val _tmp: Int = if (entity.isLocked) 1 else 0
        statement.bindLong(10, _tmp.toLong())
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.updatedAt)
      }
    }
    this.__insertAdapterOfFamilyMemberEntity = object : EntityInsertAdapter<FamilyMemberEntity>() {
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `family_members` (`id`,`groupCode`,`memberName`,`memberPhone`,`role`,`deviceName`,`lastSyncTime`,`latitude`,`longitude`,`addressText`,`batteryLevel`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: FamilyMemberEntity) {
        __bindFamilyMember(statement, entity)
      }
    }
    this.__updateAdapterOfFamilyMemberEntity = object : EntityDeleteOrUpdateAdapter<FamilyMemberEntity>() {
      protected override fun createQuery(): String = "UPDATE OR REPLACE `family_members` SET `id` = ?,`groupCode` = ?,`memberName` = ?,`memberPhone` = ?,`role` = ?,`deviceName` = ?,`lastSyncTime` = ?,`latitude` = ?,`longitude` = ?,`addressText` = ?,`batteryLevel` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: FamilyMemberEntity) {
        __bindFamilyMember(statement, entity)
        statement.bindLong(12, entity.id)
      }
    }
  }

  /** Binds slots 1 to 11 in the column order both member statements list. */
  private fun __bindFamilyMember(statement: SQLiteStatement, entity: FamilyMemberEntity) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.groupCode)
    statement.bindText(3, entity.memberName)
    statement.bindText(4, entity.memberPhone)
    statement.bindText(5, entity.role)
    statement.bindText(6, entity.deviceName)
    statement.bindLong(7, entity.lastSyncTime)
    statement.bindDouble(8, entity.latitude)
    statement.bindDouble(9, entity.longitude)
    statement.bindText(10, entity.addressText)
    statement.bindLong(11, entity.batteryLevel.toLong())
  }

  public override suspend fun insertOrUpdateParentalLinkRow(link: ParentalLinkEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfParentalLinkEntity.insert(_connection, link)
  }

  public override suspend fun insertFamilyMemberRaw(member: FamilyMemberEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfFamilyMemberEntity.insertAndReturnId(_connection, member)
    _result
  }

  public override suspend fun updateFamilyMember(member: FamilyMemberEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfFamilyMemberEntity.handle(_connection, member)
  }

  public override fun getParentalLinkFlow(): Flow<ParentalLinkEntity?> {
    val _sql: String = "SELECT * FROM parental_links WHERE id = 1"
    return createFlow(__db, false, arrayOf("parental_links")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) __readParentalLink(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getParentalLink(): ParentalLinkEntity? {
    val _sql: String = "SELECT * FROM parental_links WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step()) __readParentalLink(_stmt) else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearParentalLink() {
    __write("DELETE FROM parental_links")
  }

  public override suspend fun getAllFamilyMembersRaw(): List<FamilyMemberEntity> {
    val _sql: String = "SELECT * FROM family_members"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        __readFamilyMembers(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getFamilyMembersInGroup(groupCode: String): Flow<List<FamilyMemberEntity>> {
    val _sql: String = "SELECT * FROM family_members WHERE groupCode = ?"
    return createFlow(__db, false, arrayOf("family_members")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, groupCode)
        __readFamilyMembers(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getFamilyMembersInGroupOnce(groupCode: String): List<FamilyMemberEntity> {
    val _sql: String = "SELECT * FROM family_members WHERE groupCode = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, groupCode)
        __readFamilyMembers(_stmt)
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun clearAllFamilyMembers() {
    __write("DELETE FROM family_members")
  }

  public override suspend fun clearFamilyMembers(groupCode: String) {
    __write("DELETE FROM family_members WHERE groupCode = ?") { _stmt ->
      _stmt.bindText(1, groupCode)
    }
  }

  public override suspend fun deleteFamilyMemberById(id: Long) {
    __write("DELETE FROM family_members WHERE id = ?") { _stmt ->
      _stmt.bindLong(1, id)
    }
  }

  /** Runs one write statement inside a write transaction. */
  private suspend fun __write(_sql: String, _bind: (SQLiteStatement) -> Unit = {}) {
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _bind(_stmt)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /** Builds the link from the row the statement stands on. */
  private fun __readParentalLink(_stmt: SQLiteStatement): ParentalLinkEntity = ParentalLinkEntity(
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")).toInt(),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "role")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "groupCode")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "groupName")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "parentName")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "parentPhone")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "memberName")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "memberPhone")),
    _stmt.getText(getColumnIndexOrThrow(_stmt, "parentPin")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "isLocked")).toInt() != 0,
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdAt")),
    _stmt.getLong(getColumnIndexOrThrow(_stmt, "updatedAt")),
  )

  private fun __readFamilyMembers(_stmt: SQLiteStatement): List<FamilyMemberEntity> {
    val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
    val _columnIndexOfGroupCode: Int = getColumnIndexOrThrow(_stmt, "groupCode")
    val _columnIndexOfMemberName: Int = getColumnIndexOrThrow(_stmt, "memberName")
    val _columnIndexOfMemberPhone: Int = getColumnIndexOrThrow(_stmt, "memberPhone")
    val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
    val _columnIndexOfDeviceName: Int = getColumnIndexOrThrow(_stmt, "deviceName")
    val _columnIndexOfLastSyncTime: Int = getColumnIndexOrThrow(_stmt, "lastSyncTime")
    val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
    val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
    val _columnIndexOfAddressText: Int = getColumnIndexOrThrow(_stmt, "addressText")
    val _columnIndexOfBatteryLevel: Int = getColumnIndexOrThrow(_stmt, "batteryLevel")
    val _result: MutableList<FamilyMemberEntity> = mutableListOf()
    while (_stmt.step()) {
      _result.add(FamilyMemberEntity(_stmt.getLong(_columnIndexOfId),_stmt.getText(_columnIndexOfGroupCode),_stmt.getText(_columnIndexOfMemberName),_stmt.getText(_columnIndexOfMemberPhone),_stmt.getText(_columnIndexOfRole),_stmt.getText(_columnIndexOfDeviceName),_stmt.getLong(_columnIndexOfLastSyncTime),_stmt.getDouble(_columnIndexOfLatitude),_stmt.getDouble(_columnIndexOfLongitude),_stmt.getText(_columnIndexOfAddressText),_stmt.getLong(_columnIndexOfBatteryLevel).toInt()))
    }
    return _result
  }

  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
