/*
 * Stores and reads tag rows in the contact_tags table for ContactTagDao, using one RoomDatabase
 * for all work. Whole-entity writes go through four statement adapters built once in init, each
 * binding the entity fields in column order. The queries bind their own parameters and map every
 * result row back to a ContactTagEntity in the same way. A single WhoCallerConverters instance
 * turns TagType into stored text on the way in and back on the way out, so both directions must
 * agree for rows to read back. Suspend writes run in a transaction, one-shot reads run read-only,
 * and the Flow queries re-run whenever contact_tags changes.
 */
package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.db.WhoCallerConverters
import com.example.data.model.ContactTagEntity
import com.example.data.model.TagType
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Every method reaches SQLite only through the connection handed to it by performSuspending,
 * performInTransactionSuspending or createFlow, and each prepared query statement is closed before
 * its call returns.
 */
public class ContactTagDao_Impl(
  __db: RoomDatabase,
) : ContactTagDao {
  /**
   * The one database every method and flow runs against; it is set in init before the adapters are
   * built.
   */
  private val __db: RoomDatabase

  /**
   * Used by insertTagRow. On a key or unique clash, the old row is replaced rather than the insert
   * failing.
   */
  private val __insertAdapterOfContactTagEntity: EntityInsertAdapter<ContactTagEntity>

  /**
   * Used by insertTags. A row that clashes with an existing key or unique column is skipped, and
   * the rest of the list still goes in.
   */
  private val __insertAdapterOfContactTagEntity_1: EntityInsertAdapter<ContactTagEntity>

  /**
   * Used by deleteTag. It matches on id alone, so the other fields of the passed entity make no
   * difference.
   */
  private val __deleteAdapterOfContactTagEntity: EntityDeleteOrUpdateAdapter<ContactTagEntity>

  /**
   * Used by updateTag. It rewrites every column of the row whose id equals the entity's id.
   */
  private val __updateAdapterOfContactTagEntity: EntityDeleteOrUpdateAdapter<ContactTagEntity>

  /**
   * Shared by all adapters and readers, so a TagType is always written and read back through the
   * same fromTagType and toTagType pair.
   */
  private val __converters: WhoCallerConverters = WhoCallerConverters()

  /**
   * The adapters only hold SQL and binding code, so they need no connection here; they bind and
   * run only once a method passes them one.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfContactTagEntity = object : EntityInsertAdapter<ContactTagEntity>() {
      // nullif turns an id of 0 into NULL, while any other id, e.g. 7, is bound as 7. A new entity
      // with id 0 is therefore inserted without a literal 0 key.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `contact_tags` (`id`,`name`,`type`,`colorHex`,`description`,`isSystemDefault`,`createdTimestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      // Binds the seven placeholders in the column order of createQuery; placeholder numbers start
      // at 1.
      protected override fun bind(statement: SQLiteStatement, entity: ContactTagEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        // A null from the converter is bound as SQL NULL rather than as text.
        val _tmp: String? = __converters.fromTagType(entity.type)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
        statement.bindText(4, entity.colorHex)
        statement.bindText(5, entity.description)
        // Booleans are stored as 1 or 0, e.g. true binds 1. The readers below treat any nonzero
        // value as true.
        val _tmp_1: Int = if (entity.isSystemDefault) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        statement.bindLong(7, entity.createdTimestamp)
      }
    }
    this.__insertAdapterOfContactTagEntity_1 = object : EntityInsertAdapter<ContactTagEntity>() {
      // Same columns and nullif handling as the replace adapter, but a conflict leaves the
      // existing row untouched and drops the new one without an error.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `contact_tags` (`id`,`name`,`type`,`colorHex`,`description`,`isSystemDefault`,`createdTimestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: ContactTagEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmp: String? = __converters.fromTagType(entity.type)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
        statement.bindText(4, entity.colorHex)
        statement.bindText(5, entity.description)
        val _tmp_1: Int = if (entity.isSystemDefault) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        statement.bindLong(7, entity.createdTimestamp)
      }
    }
    this.__deleteAdapterOfContactTagEntity = object : EntityDeleteOrUpdateAdapter<ContactTagEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `contact_tags` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContactTagEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfContactTagEntity = object : EntityDeleteOrUpdateAdapter<ContactTagEntity>() {
      // OR ABORT makes a constraint clash undo this statement and throw, instead of replacing or
      // skipping rows.
      protected override fun createQuery(): String = "UPDATE OR ABORT `contact_tags` SET `id` = ?,`name` = ?,`type` = ?,`colorHex` = ?,`description` = ?,`isSystemDefault` = ?,`createdTimestamp` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: ContactTagEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        val _tmp: String? = __converters.fromTagType(entity.type)
        if (_tmp == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmp)
        }
        statement.bindText(4, entity.colorHex)
        statement.bindText(5, entity.description)
        val _tmp_1: Int = if (entity.isSystemDefault) 1 else 0
        statement.bindLong(6, _tmp_1.toLong())
        statement.bindLong(7, entity.createdTimestamp)
        // The eighth placeholder is the WHERE id, bound from the same entity.id as the first, so
        // the SET never moves a row to another id. For example, id 4 both selects row 4 and writes
        // 4 back.
        statement.bindLong(8, entity.id)
      }
    }
  }

  /**
   * Returns the rowid from insertAndReturnId. With REPLACE, an entity that clashes with an
   * existing row still yields an id: the one of the row now stored.
   */
  public override suspend fun insertTagRow(tag: ContactTagEntity): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactTagEntity.insertAndReturnId(_connection, tag)
  }

  /**
   * The whole list is inserted in one transaction. An empty list writes nothing, and clashing rows
   * are skipped one by one rather than failing the batch.
   */
  public override suspend fun insertTags(tags: List<ContactTagEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfContactTagEntity_1.insert(_connection, tags)
  }

  /**
   * Removes at most the row with tag.id, whatever its isSystemDefault flag. An id with no row
   * changes nothing and raises no error.
   */
  public override suspend fun deleteTag(tag: ContactTagEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfContactTagEntity.handle(_connection, tag)
  }

  /**
   * If no row has tag.id, the update matches nothing and returns silently; the affected-row count
   * from handle is dropped.
   */
  public override suspend fun updateTag(tag: ContactTagEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfContactTagEntity.handle(_connection, tag)
  }

  // Runs the interface's default implementation inside a transaction.
  public override suspend fun insertTag(tag: ContactTagEntity): Long = performInTransactionSuspending(__db) {
    // Calls this DAO receives from the default body share this transaction, so a throw partway
    // through rolls back every write it made.
    super@ContactTagDao_Impl.insertTag(tag)
  }

  /**
   * Returns a Flow that runs the query when collected and again each time contact_tags is written
   * through this database, emitting a fresh list each time. An empty table emits an empty list.
   */
  public override fun getAllTags(): Flow<List<ContactTagEntity>> {
    // Type sorts by the text that fromTagType stores, not by TagType declaration order; name
    // breaks ties within a type.
    val _sql: String = "SELECT * FROM contact_tags ORDER BY type ASC, name ASC"
    // False means the query is not wrapped in a transaction; the table array names what the flow
    // watches for changes.
    return createFlow(__db, false, arrayOf("contact_tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name once per run, so they hold whatever order SELECT
        // * yields. A missing column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIsSystemDefault: Int = getColumnIndexOrThrow(_stmt, "isSystemDefault")
        val _columnIndexOfCreatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "createdTimestamp")
        val _result: MutableList<ContactTagEntity> = mutableListOf()
        // step moves to the next row and returns false after the last one, which ends the loop.
        while (_stmt.step()) {
          val _item: ContactTagEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: TagType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfType)
          }
          // toTagType receives null for a NULL column. A null result fails the whole query through
          // error, since the entity's type is non-null.
          val _tmp_1: TagType? = __converters.toTagType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TagType', but it was NULL.")
          } else {
            _tmpType = _tmp_1
          }
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIsSystemDefault: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsSystemDefault).toInt()
          // Any nonzero stored value reads as true, e.g. 2 gives true and 0 gives false.
          _tmpIsSystemDefault = _tmp_2 != 0
          val _tmpCreatedTimestamp: Long
          _tmpCreatedTimestamp = _stmt.getLong(_columnIndexOfCreatedTimestamp)
          _item = ContactTagEntity(_tmpId, _tmpName, _tmpType, _tmpColorHex, _tmpDescription, _tmpIsSystemDefault,
              _tmpCreatedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally frees the statement even when a column lookup or error throws
        // mid-loop.
        _stmt.close()
      }
    }
  }

  /**
   * Same query and row mapping as getAllTags, but read once on a read-only connection and returned
   * as a plain list that never updates.
   */
  public override suspend fun getAllTagsList(): List<ContactTagEntity> {
    val _sql: String = "SELECT * FROM contact_tags ORDER BY type ASC, name ASC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIsSystemDefault: Int = getColumnIndexOrThrow(_stmt, "isSystemDefault")
        val _columnIndexOfCreatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "createdTimestamp")
        val _result: MutableList<ContactTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactTagEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: TagType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfType)
          }
          val _tmp_1: TagType? = __converters.toTagType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TagType', but it was NULL.")
          } else {
            _tmpType = _tmp_1
          }
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIsSystemDefault: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsSystemDefault).toInt()
          _tmpIsSystemDefault = _tmp_2 != 0
          val _tmpCreatedTimestamp: Long
          _tmpCreatedTimestamp = _stmt.getLong(_columnIndexOfCreatedTimestamp)
          _item = ContactTagEntity(_tmpId, _tmpName, _tmpType, _tmpColorHex, _tmpDescription, _tmpIsSystemDefault,
              _tmpCreatedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits only tags of the given type, sorted by name. It re-runs on any change to contact_tags,
   * even one to a tag of another type.
   */
  public override fun getTagsByType(type: TagType): Flow<List<ContactTagEntity>> {
    val _sql: String = "SELECT * FROM contact_tags WHERE type = ? ORDER BY name ASC"
    return createFlow(__db, false, arrayOf("contact_tags")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The parameter goes through the same converter as writes, so it is compared against the
        // stored text. A null from the converter binds NULL, and type = NULL matches no row,
        // giving an empty list.
        val _tmp: String? = __converters.fromTagType(type)
        if (_tmp == null) {
          _stmt.bindNull(1)
        } else {
          _stmt.bindText(1, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIsSystemDefault: Int = getColumnIndexOrThrow(_stmt, "isSystemDefault")
        val _columnIndexOfCreatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "createdTimestamp")
        val _result: MutableList<ContactTagEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: ContactTagEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: TagType
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfType)
          }
          val _tmp_2: TagType? = __converters.toTagType(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TagType', but it was NULL.")
          } else {
            _tmpType = _tmp_2
          }
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIsSystemDefault: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsSystemDefault).toInt()
          _tmpIsSystemDefault = _tmp_3 != 0
          val _tmpCreatedTimestamp: Long
          _tmpCreatedTimestamp = _stmt.getLong(_columnIndexOfCreatedTimestamp)
          _item = ContactTagEntity(_tmpId, _tmpName, _tmpType, _tmpColorHex, _tmpDescription, _tmpIsSystemDefault,
              _tmpCreatedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the first row whose name equals the argument, or null when none does. LIMIT 1 with no
   * ORDER BY leaves the pick open when several tags share a name.
   */
  public override suspend fun getTagByName(name: String): ContactTagEntity? {
    val _sql: String = "SELECT * FROM contact_tags WHERE name = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIsSystemDefault: Int = getColumnIndexOrThrow(_stmt, "isSystemDefault")
        val _columnIndexOfCreatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "createdTimestamp")
        val _result: ContactTagEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: TagType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfType)
          }
          val _tmp_1: TagType? = __converters.toTagType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TagType', but it was NULL.")
          } else {
            _tmpType = _tmp_1
          }
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIsSystemDefault: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsSystemDefault).toInt()
          _tmpIsSystemDefault = _tmp_2 != 0
          val _tmpCreatedTimestamp: Long
          _tmpCreatedTimestamp = _stmt.getLong(_columnIndexOfCreatedTimestamp)
          _result = ContactTagEntity(_tmpId, _tmpName, _tmpType, _tmpColorHex, _tmpDescription, _tmpIsSystemDefault,
              _tmpCreatedTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Both conditions must hold, so the same name stored under another type returns null.
   */
  public override suspend fun getTagByNameAndType(name: String, type: TagType): ContactTagEntity? {
    val _sql: String = "SELECT * FROM contact_tags WHERE name = ? AND type = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindText(1, name)
        val _tmp: String? = __converters.fromTagType(type)
        if (_tmp == null) {
          _stmt.bindNull(2)
        } else {
          _stmt.bindText(2, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIsSystemDefault: Int = getColumnIndexOrThrow(_stmt, "isSystemDefault")
        val _columnIndexOfCreatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "createdTimestamp")
        val _result: ContactTagEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: TagType
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfType)
          }
          val _tmp_2: TagType? = __converters.toTagType(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TagType', but it was NULL.")
          } else {
            _tmpType = _tmp_2
          }
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIsSystemDefault: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsSystemDefault).toInt()
          _tmpIsSystemDefault = _tmp_3 != 0
          val _tmpCreatedTimestamp: Long
          _tmpCreatedTimestamp = _stmt.getLong(_columnIndexOfCreatedTimestamp)
          _result = ContactTagEntity(_tmpId, _tmpName, _tmpType, _tmpColorHex, _tmpDescription, _tmpIsSystemDefault,
              _tmpCreatedTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a row by its key; an id with no row returns null.
   */
  public override suspend fun getTagById(id: Long): ContactTagEntity? {
    val _sql: String = "SELECT * FROM contact_tags WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfColorHex: Int = getColumnIndexOrThrow(_stmt, "colorHex")
        val _columnIndexOfDescription: Int = getColumnIndexOrThrow(_stmt, "description")
        val _columnIndexOfIsSystemDefault: Int = getColumnIndexOrThrow(_stmt, "isSystemDefault")
        val _columnIndexOfCreatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "createdTimestamp")
        val _result: ContactTagEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpType: TagType
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfType)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfType)
          }
          val _tmp_1: TagType? = __converters.toTagType(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TagType', but it was NULL.")
          } else {
            _tmpType = _tmp_1
          }
          val _tmpColorHex: String
          _tmpColorHex = _stmt.getText(_columnIndexOfColorHex)
          val _tmpDescription: String
          _tmpDescription = _stmt.getText(_columnIndexOfDescription)
          val _tmpIsSystemDefault: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsSystemDefault).toInt()
          _tmpIsSystemDefault = _tmp_2 != 0
          val _tmpCreatedTimestamp: Long
          _tmpCreatedTimestamp = _stmt.getLong(_columnIndexOfCreatedTimestamp)
          _result = ContactTagEntity(_tmpId, _tmpName, _tmpType, _tmpColorHex, _tmpDescription, _tmpIsSystemDefault,
              _tmpCreatedTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * COUNT(*) always yields one row, even for an empty table, where it is 0; the else branch also
   * returns 0.
   */
  public override suspend fun getTagCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM contact_tags"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read as a Long and narrowed to Int.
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
   * Only custom tags are removed. A row with isSystemDefault set stays, and passing its id does
   * nothing and raises no error.
   */
  public override suspend fun deleteTagById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contact_tags WHERE id = ? AND isSystemDefault = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Unlike deleteTagById, this matches on name alone and removes every such row, system defaults
   * included.
   */
  public override suspend fun deleteTagByName(name: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contact_tags WHERE name = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, name)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row with isSystemDefault 0 in one statement and leaves the system defaults. On a
   * table with no custom tags it changes nothing.
   */
  public override suspend fun clearCustomTags(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM contact_tags WHERE isSystemDefault = 0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A DELETE yields no rows, so a single step runs it to completion.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Reports no converter for callers to supply, since this class creates __converters itself.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
