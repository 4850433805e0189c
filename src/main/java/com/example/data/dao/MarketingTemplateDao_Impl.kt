/*
 * Stores and reads marketing template rows in the `marketing_templates` table through Room,
 * converting each `MarketingTemplateEntity` to and from its 15 columns. Writes go through four
 * prepared adapters built once in the constructor: replace-insert, ignore-insert, delete by id and
 * update by id. Each adapter binds columns in the same fixed order and turns the category, channel
 * and header type into text with a shared `WhoCallerConverters`. Reads either run once inside a
 * suspending read-only call or are wrapped in a `Flow` that re-runs whenever `marketing_templates`
 * changes. Every read maps rows back through the same converters and throws if an enum column
 * cannot be turned back into a value.
 */
package com.example.`data`.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.`data`.db.WhoCallerConverters
import com.example.`data`.model.MarketingTemplateEntity
import com.example.`data`.model.TemplateCategory
import com.example.`data`.model.TemplateChannel
import com.example.`data`.model.TemplateHeaderType

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

/**
 * Marketing Template Data Access Object.
 */
class MarketingTemplateDao_Impl(
  __db: RoomDatabase,
) : MarketingTemplateDao {
  /**
   * Database that every operation runs against; the suspending calls and the flows both get their
   * connections from it.
   */
  private val __db: RoomDatabase

  /**
   * Insert adapter whose statement uses INSERT OR REPLACE, so a row that clashes on a unique key
   * is deleted and the new row is written instead; only `insertTemplate` uses it.
   */
  private val __insertAdapterOfMarketingTemplateEntity: EntityInsertAdapter<MarketingTemplateEntity>

  /**
   * Second insert adapter, identical in columns and binding but using INSERT OR IGNORE, so
   * clashing rows are skipped and the existing row is kept; only `insertTemplates` uses it.
   */
  private val __insertAdapterOfMarketingTemplateEntity_1: EntityInsertAdapter<MarketingTemplateEntity>

  /**
   * Adapter that deletes one row, matched only by the entity's id.
   */
  private val __deleteAdapterOfMarketingTemplateEntity: EntityDeleteOrUpdateAdapter<MarketingTemplateEntity>

  /**
   * Adapter that rewrites every column of the row whose id matches the entity's id.
   */
  private val __updateAdapterOfMarketingTemplateEntity: EntityDeleteOrUpdateAdapter<MarketingTemplateEntity>

  /**
   * Single converter instance shared by all adapters and queries, so enum values are written and
   * read back with the same mapping; it is set up at declaration, before the init block builds the
   * adapters that call it.
   */
  private val __whoCallerConverters: WhoCallerConverters = WhoCallerConverters()

  /**
   * Builds all four adapters once; each one prepares its SQL from `createQuery` and fills the `?`
   * slots through `bind` every time it is used.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfMarketingTemplateEntity = object : EntityInsertAdapter<MarketingTemplateEntity>() {
      // The first slot is wrapped in `nullif(?, 0)`, so an entity whose id is 0 is inserted with a
      // NULL id and the database chooses the key, while any other id, for example 42, is written
      // as given and may replace the row already holding 42.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `marketing_templates` (`id`,`name`,`displayName`,`category`,`channel`,`bodyText`,`headerType`,`headerContent`,`footerText`,`sampleVariables`,`buttonsJson`,`language`,`isApproved`,`whatsappTemplateId`,`createdTimestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binds the 15 slots in the same order as the column list in the query; adding or moving a
      // column means changing the query and this method together, or values land in the wrong
      // columns.
      protected override fun bind(statement: SQLiteStatement, entity: MarketingTemplateEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.displayName)
        // Enum fields are stored as text from the converter; when it returns null the column gets
        // SQL NULL instead of text.
        val _tmp: String? = __whoCallerConverters.fromTemplateCategory(entity.category)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp)
        }
        val _tmp_1: String? = __whoCallerConverters.fromTemplateChannel(entity.channel)
        if (_tmp_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp_1)
        }
        statement.bindText(6, entity.bodyText)
        val _tmp_2: String? = __whoCallerConverters.fromTemplateHeaderType(entity.headerType)
        if (_tmp_2 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_2)
        }
        statement.bindText(8, entity.headerContent)
        statement.bindText(9, entity.footerText)
        statement.bindText(10, entity.sampleVariables)
        statement.bindText(11, entity.buttonsJson)
        statement.bindText(12, entity.language)
        // SQLite has no boolean type, so approval is stored as 1 for true and 0 for false; the
        // read code treats any nonzero value as true.
        statement.bindLong(13, if (entity.isApproved) 1L else 0L)
        statement.bindText(14, entity.whatsappTemplateId)
        statement.bindLong(15, entity.createdTimestamp)
      }
    }
    this.__insertAdapterOfMarketingTemplateEntity_1 = object : EntityInsertAdapter<MarketingTemplateEntity>() {
      // Same column list and `nullif(?, 0)` id handling as the replace adapter; the only
      // difference is that a clashing row is left as it is rather than replaced.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `marketing_templates` (`id`,`name`,`displayName`,`category`,`channel`,`bodyText`,`headerType`,`headerContent`,`footerText`,`sampleVariables`,`buttonsJson`,`language`,`isApproved`,`whatsappTemplateId`,`createdTimestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Binding order matches the column list in this adapter's query, slot for slot, exactly as
      // in the replace adapter.
      protected override fun bind(statement: SQLiteStatement, entity: MarketingTemplateEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.displayName)
        val _tmp: String? = __whoCallerConverters.fromTemplateCategory(entity.category)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp)
        }
        val _tmp_1: String? = __whoCallerConverters.fromTemplateChannel(entity.channel)
        if (_tmp_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp_1)
        }
        statement.bindText(6, entity.bodyText)
        val _tmp_2: String? = __whoCallerConverters.fromTemplateHeaderType(entity.headerType)
        if (_tmp_2 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_2)
        }
        statement.bindText(8, entity.headerContent)
        statement.bindText(9, entity.footerText)
        statement.bindText(10, entity.sampleVariables)
        statement.bindText(11, entity.buttonsJson)
        statement.bindText(12, entity.language)
        statement.bindLong(13, if (entity.isApproved) 1L else 0L)
        statement.bindText(14, entity.whatsappTemplateId)
        statement.bindLong(15, entity.createdTimestamp)
      }
    }
    this.__deleteAdapterOfMarketingTemplateEntity = object : EntityDeleteOrUpdateAdapter<MarketingTemplateEntity>() {
      // Rows are matched by id alone, so the other fields of the entity passed in play no part in
      // what is deleted.
      protected override fun createQuery(): String = "DELETE FROM `marketing_templates` WHERE `id` = ?"

      // Only the id is bound; an entity whose id matches no row deletes nothing and raises no
      // error.
      protected override fun bind(statement: SQLiteStatement, entity: MarketingTemplateEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    this.__updateAdapterOfMarketingTemplateEntity = object : EntityDeleteOrUpdateAdapter<MarketingTemplateEntity>() {
      // Sets all 15 columns, id included, on the row whose id equals the 16th slot; OR ABORT means
      // a constraint violation stops this statement and undoes its own change.
      protected override fun createQuery(): String = "UPDATE OR ABORT `marketing_templates` SET `id` = ?,`name` = ?,`displayName` = ?,`category` = ?,`channel` = ?,`bodyText` = ?,`headerType` = ?,`headerContent` = ?,`footerText` = ?,`sampleVariables` = ?,`buttonsJson` = ?,`language` = ?,`isApproved` = ?,`whatsappTemplateId` = ?,`createdTimestamp` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: MarketingTemplateEntity) {
        // Slots 1 to 15 follow the same column order as the insert adapters, so the SET list and
        // the binding must be changed together.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.displayName)
        val _tmp: String? = __whoCallerConverters.fromTemplateCategory(entity.category)
        if (_tmp == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmp)
        }
        val _tmp_1: String? = __whoCallerConverters.fromTemplateChannel(entity.channel)
        if (_tmp_1 == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmp_1)
        }
        statement.bindText(6, entity.bodyText)
        val _tmp_2: String? = __whoCallerConverters.fromTemplateHeaderType(entity.headerType)
        if (_tmp_2 == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmp_2)
        }
        statement.bindText(8, entity.headerContent)
        statement.bindText(9, entity.footerText)
        statement.bindText(10, entity.sampleVariables)
        statement.bindText(11, entity.buttonsJson)
        statement.bindText(12, entity.language)
        statement.bindLong(13, if (entity.isApproved) 1L else 0L)
        statement.bindText(14, entity.whatsappTemplateId)
        statement.bindLong(15, entity.createdTimestamp)
        // The id is bound a second time for the WHERE clause, so the row is found by the entity's
        // current id; if no row has that id, nothing is updated.
        statement.bindLong(16, entity.id)
      }
    }
  }

  /**
   * Runs the replace-insert inside a write transaction and returns the row id of the inserted row;
   * an entity with id 0 gets the id the database assigned.
   */
  public override suspend fun insertTemplate(template: MarketingTemplateEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfMarketingTemplateEntity.insertAndReturnId(_connection, template)
    _result
  }

  /**
   * Inserts the whole list in one write transaction using the ignore-insert, so entries that clash
   * with existing rows are skipped silently and the rest are still written; an empty list writes
   * nothing.
   */
  public override suspend fun insertTemplates(templates: List<MarketingTemplateEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMarketingTemplateEntity_1.insert(_connection, templates)
  }

  /**
   * Deletes by the entity's id inside a write transaction; the count of removed rows that `handle`
   * produces is not returned to the caller.
   */
  public override suspend fun deleteTemplate(template: MarketingTemplateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfMarketingTemplateEntity.handle(_connection, template)
  }

  /**
   * Rewrites the matching row inside a write transaction; as with delete, the affected-row count
   * is dropped, so a caller cannot tell from this call whether any row matched.
   */
  public override suspend fun updateTemplate(template: MarketingTemplateEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMarketingTemplateEntity.handle(_connection, template)
  }

  /**
   * Returns every template ordered by ascending id as a flow that emits a fresh list each time the
   * table changes.
   */
  public override fun getAllTemplates(): Flow<List<MarketingTemplateEntity>> {
    val _sql: String = "SELECT * FROM marketing_templates ORDER BY id ASC"
    // The flow watches only `marketing_templates`; writes to other tables do not make it re-run,
    // and each run prepares and closes its own statement.
    return createFlow(__db, false, arrayOf("marketing_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally makes sure the statement is closed even when a missing column or an
      // unconvertible enum throws in the middle of reading.
      try {
        // Column positions are looked up by name once per run rather than assumed, so `SELECT *`
        // still works if the table's column order differs; a column missing from the result throws
        // here before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfBodyText: Int = getColumnIndexOrThrow(_stmt, "bodyText")
        val _columnIndexOfHeaderType: Int = getColumnIndexOrThrow(_stmt, "headerType")
        val _columnIndexOfHeaderContent: Int = getColumnIndexOrThrow(_stmt, "headerContent")
        val _columnIndexOfFooterText: Int = getColumnIndexOrThrow(_stmt, "footerText")
        val _columnIndexOfSampleVariables: Int = getColumnIndexOrThrow(_stmt, "sampleVariables")
        val _columnIndexOfButtonsJson: Int = getColumnIndexOrThrow(_stmt, "buttonsJson")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsApproved: Int = getColumnIndexOrThrow(_stmt, "isApproved")
        val _columnIndexOfWhatsappTemplateId: Int = getColumnIndexOrThrow(_stmt, "whatsappTemplateId")
        val _columnIndexOfCreatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "createdTimestamp")
        val _result: MutableList<MarketingTemplateEntity> = mutableListOf()
        // Each `step` moves to the next row and returns false after the last one, so an empty
        // table yields an empty list rather than null.
        while (_stmt.step()) {
          val _item: MarketingTemplateEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpCategory: TemplateCategory
          // The text is read only when the column is not NULL, and the converter then gets either
          // that text or null.
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfCategory)
          }
          // The entity needs a non-null category, so a null from the converter throws an
          // IllegalStateException via `error`, which ends this emission and fails the flow;
          // channel and header type below follow the same rule.
          val _tmp_1: TemplateCategory? = __whoCallerConverters.toTemplateCategory(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateCategory', but it was NULL.")
          } else {
            _tmpCategory = _tmp_1
          }
          val _tmpChannel: TemplateChannel
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfChannel)
          }
          val _tmp_3: TemplateChannel? = __whoCallerConverters.toTemplateChannel(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateChannel', but it was NULL.")
          } else {
            _tmpChannel = _tmp_3
          }
          val _tmpBodyText: String
          _tmpBodyText = _stmt.getText(_columnIndexOfBodyText)
          val _tmpHeaderType: TemplateHeaderType
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfHeaderType)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfHeaderType)
          }
          val _tmp_5: TemplateHeaderType? = __whoCallerConverters.toTemplateHeaderType(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateHeaderType', but it was NULL.")
          } else {
            _tmpHeaderType = _tmp_5
          }
          val _tmpHeaderContent: String
          _tmpHeaderContent = _stmt.getText(_columnIndexOfHeaderContent)
          val _tmpFooterText: String
          _tmpFooterText = _stmt.getText(_columnIndexOfFooterText)
          val _tmpSampleVariables: String
          _tmpSampleVariables = _stmt.getText(_columnIndexOfSampleVariables)
          val _tmpButtonsJson: String
          _tmpButtonsJson = _stmt.getText(_columnIndexOfButtonsJson)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpIsApproved: Boolean
          val _tmp_6: Int
          // Reverses the 1/0 encoding used on insert: a stored 0 gives false, and 1, or any other
          // nonzero number such as 2, gives true.
          _tmp_6 = _stmt.getLong(_columnIndexOfIsApproved).toInt()
          _tmpIsApproved = _tmp_6 != 0
          val _tmpWhatsappTemplateId: String
          _tmpWhatsappTemplateId = _stmt.getText(_columnIndexOfWhatsappTemplateId)
          val _tmpCreatedTimestamp: Long
          _tmpCreatedTimestamp = _stmt.getLong(_columnIndexOfCreatedTimestamp)
          // Constructor arguments are passed by position in column order, so reordering the
          // entity's constructor parameters would swap fields silently if their types match.
          _item = MarketingTemplateEntity(_tmpId,_tmpName,_tmpDisplayName,_tmpCategory,_tmpChannel,_tmpBodyText,_tmpHeaderType,_tmpHeaderContent,_tmpFooterText,_tmpSampleVariables,_tmpButtonsJson,_tmpLanguage,_tmpIsApproved,_tmpWhatsappTemplateId,_tmpCreatedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing here releases the statement on every path, whether the loop finished or a
        // conversion threw.
        _stmt.close()
      }
    }
  }

  /**
   * Returns templates whose stored channel text equals the converted `channel`, ordered by id, as
   * a flow that re-runs on any change to the table.
   */
  public override fun getTemplatesByChannel(channel: TemplateChannel): Flow<List<MarketingTemplateEntity>> {
    val _sql: String = "SELECT * FROM marketing_templates WHERE channel = ? ORDER BY id ASC"
    return createFlow(__db, false, arrayOf("marketing_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The argument goes through the same converter used on insert, so it matches what was
        // written; if the converter gives null, NULL is bound and `channel = NULL` is never true
        // in SQL, so the flow emits empty lists.
        val _tmp: String? = __whoCallerConverters.fromTemplateChannel(channel)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        // Column lookup and row mapping below work the same way as in `getAllTemplates`, including
        // the error thrown for an unconvertible enum column.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfBodyText: Int = getColumnIndexOrThrow(_stmt, "bodyText")
        val _columnIndexOfHeaderType: Int = getColumnIndexOrThrow(_stmt, "headerType")
        val _columnIndexOfHeaderContent: Int = getColumnIndexOrThrow(_stmt, "headerContent")
        val _columnIndexOfFooterText: Int = getColumnIndexOrThrow(_stmt, "footerText")
        val _columnIndexOfSampleVariables: Int = getColumnIndexOrThrow(_stmt, "sampleVariables")
        val _columnIndexOfButtonsJson: Int = getColumnIndexOrThrow(_stmt, "buttonsJson")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsApproved: Int = getColumnIndexOrThrow(_stmt, "isApproved")
        val _columnIndexOfWhatsappTemplateId: Int = getColumnIndexOrThrow(_stmt, "whatsappTemplateId")
        val _columnIndexOfCreatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "createdTimestamp")
        val _result: MutableList<MarketingTemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MarketingTemplateEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpCategory: TemplateCategory
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmp_2: TemplateCategory? = __whoCallerConverters.toTemplateCategory(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateCategory', but it was NULL.")
          } else {
            _tmpCategory = _tmp_2
          }
          val _tmpChannel: TemplateChannel
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfChannel)
          }
          val _tmp_4: TemplateChannel? = __whoCallerConverters.toTemplateChannel(_tmp_3)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateChannel', but it was NULL.")
          } else {
            _tmpChannel = _tmp_4
          }
          val _tmpBodyText: String
          _tmpBodyText = _stmt.getText(_columnIndexOfBodyText)
          val _tmpHeaderType: TemplateHeaderType
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfHeaderType)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfHeaderType)
          }
          val _tmp_6: TemplateHeaderType? = __whoCallerConverters.toTemplateHeaderType(_tmp_5)
          if (_tmp_6 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateHeaderType', but it was NULL.")
          } else {
            _tmpHeaderType = _tmp_6
          }
          val _tmpHeaderContent: String
          _tmpHeaderContent = _stmt.getText(_columnIndexOfHeaderContent)
          val _tmpFooterText: String
          _tmpFooterText = _stmt.getText(_columnIndexOfFooterText)
          val _tmpSampleVariables: String
          _tmpSampleVariables = _stmt.getText(_columnIndexOfSampleVariables)
          val _tmpButtonsJson: String
          _tmpButtonsJson = _stmt.getText(_columnIndexOfButtonsJson)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpIsApproved: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsApproved).toInt()
          _tmpIsApproved = _tmp_7 != 0
          val _tmpWhatsappTemplateId: String
          _tmpWhatsappTemplateId = _stmt.getText(_columnIndexOfWhatsappTemplateId)
          val _tmpCreatedTimestamp: Long
          _tmpCreatedTimestamp = _stmt.getLong(_columnIndexOfCreatedTimestamp)
          _item = MarketingTemplateEntity(_tmpId,_tmpName,_tmpDisplayName,_tmpCategory,_tmpChannel,_tmpBodyText,_tmpHeaderType,_tmpHeaderContent,_tmpFooterText,_tmpSampleVariables,_tmpButtonsJson,_tmpLanguage,_tmpIsApproved,_tmpWhatsappTemplateId,_tmpCreatedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same shape as the channel query, filtered on the stored category text instead; results come
   * back in ascending id order and re-emit on table changes.
   */
  public override fun getTemplatesByCategory(category: TemplateCategory): Flow<List<MarketingTemplateEntity>> {
    val _sql: String = "SELECT * FROM marketing_templates WHERE category = ? ORDER BY id ASC"
    return createFlow(__db, false, arrayOf("marketing_templates")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Converted the same way as on insert; a null result binds NULL, which matches no rows, so
        // the flow emits empty lists.
        val _tmp: String? = __whoCallerConverters.fromTemplateCategory(category)
        if (_tmp == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, _tmp)
        }
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfBodyText: Int = getColumnIndexOrThrow(_stmt, "bodyText")
        val _columnIndexOfHeaderType: Int = getColumnIndexOrThrow(_stmt, "headerType")
        val _columnIndexOfHeaderContent: Int = getColumnIndexOrThrow(_stmt, "headerContent")
        val _columnIndexOfFooterText: Int = getColumnIndexOrThrow(_stmt, "footerText")
        val _columnIndexOfSampleVariables: Int = getColumnIndexOrThrow(_stmt, "sampleVariables")
        val _columnIndexOfButtonsJson: Int = getColumnIndexOrThrow(_stmt, "buttonsJson")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsApproved: Int = getColumnIndexOrThrow(_stmt, "isApproved")
        val _columnIndexOfWhatsappTemplateId: Int = getColumnIndexOrThrow(_stmt, "whatsappTemplateId")
        val _columnIndexOfCreatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "createdTimestamp")
        val _result: MutableList<MarketingTemplateEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: MarketingTemplateEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpCategory: TemplateCategory
          val _tmp_1: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmp_2: TemplateCategory? = __whoCallerConverters.toTemplateCategory(_tmp_1)
          if (_tmp_2 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateCategory', but it was NULL.")
          } else {
            _tmpCategory = _tmp_2
          }
          val _tmpChannel: TemplateChannel
          val _tmp_3: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getText(_columnIndexOfChannel)
          }
          val _tmp_4: TemplateChannel? = __whoCallerConverters.toTemplateChannel(_tmp_3)
          if (_tmp_4 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateChannel', but it was NULL.")
          } else {
            _tmpChannel = _tmp_4
          }
          val _tmpBodyText: String
          _tmpBodyText = _stmt.getText(_columnIndexOfBodyText)
          val _tmpHeaderType: TemplateHeaderType
          val _tmp_5: String?
          if (_stmt.isNull(_columnIndexOfHeaderType)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getText(_columnIndexOfHeaderType)
          }
          val _tmp_6: TemplateHeaderType? = __whoCallerConverters.toTemplateHeaderType(_tmp_5)
          if (_tmp_6 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateHeaderType', but it was NULL.")
          } else {
            _tmpHeaderType = _tmp_6
          }
          val _tmpHeaderContent: String
          _tmpHeaderContent = _stmt.getText(_columnIndexOfHeaderContent)
          val _tmpFooterText: String
          _tmpFooterText = _stmt.getText(_columnIndexOfFooterText)
          val _tmpSampleVariables: String
          _tmpSampleVariables = _stmt.getText(_columnIndexOfSampleVariables)
          val _tmpButtonsJson: String
          _tmpButtonsJson = _stmt.getText(_columnIndexOfButtonsJson)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpIsApproved: Boolean
          val _tmp_7: Int
          _tmp_7 = _stmt.getLong(_columnIndexOfIsApproved).toInt()
          _tmpIsApproved = _tmp_7 != 0
          val _tmpWhatsappTemplateId: String
          _tmpWhatsappTemplateId = _stmt.getText(_columnIndexOfWhatsappTemplateId)
          val _tmpCreatedTimestamp: Long
          _tmpCreatedTimestamp = _stmt.getLong(_columnIndexOfCreatedTimestamp)
          _item = MarketingTemplateEntity(_tmpId,_tmpName,_tmpDisplayName,_tmpCategory,_tmpChannel,_tmpBodyText,_tmpHeaderType,_tmpHeaderContent,_tmpFooterText,_tmpSampleVariables,_tmpButtonsJson,_tmpLanguage,_tmpIsApproved,_tmpWhatsappTemplateId,_tmpCreatedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup of a single template by id; returns null when no row has that id.
   */
  public override suspend fun getTemplateById(id: Long): MarketingTemplateEntity? {
    val _sql: String = "SELECT * FROM marketing_templates WHERE id = ? LIMIT 1"
    // Runs as a read-only call without a transaction, since it only reads one row.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfBodyText: Int = getColumnIndexOrThrow(_stmt, "bodyText")
        val _columnIndexOfHeaderType: Int = getColumnIndexOrThrow(_stmt, "headerType")
        val _columnIndexOfHeaderContent: Int = getColumnIndexOrThrow(_stmt, "headerContent")
        val _columnIndexOfFooterText: Int = getColumnIndexOrThrow(_stmt, "footerText")
        val _columnIndexOfSampleVariables: Int = getColumnIndexOrThrow(_stmt, "sampleVariables")
        val _columnIndexOfButtonsJson: Int = getColumnIndexOrThrow(_stmt, "buttonsJson")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsApproved: Int = getColumnIndexOrThrow(_stmt, "isApproved")
        val _columnIndexOfWhatsappTemplateId: Int = getColumnIndexOrThrow(_stmt, "whatsappTemplateId")
        val _columnIndexOfCreatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "createdTimestamp")
        // Exactly one `step` is taken because the query has LIMIT 1; a false result means no
        // match, and null is returned instead of throwing.
        val _result: MarketingTemplateEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpCategory: TemplateCategory
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmp_1: TemplateCategory? = __whoCallerConverters.toTemplateCategory(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateCategory', but it was NULL.")
          } else {
            _tmpCategory = _tmp_1
          }
          val _tmpChannel: TemplateChannel
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfChannel)
          }
          val _tmp_3: TemplateChannel? = __whoCallerConverters.toTemplateChannel(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateChannel', but it was NULL.")
          } else {
            _tmpChannel = _tmp_3
          }
          val _tmpBodyText: String
          _tmpBodyText = _stmt.getText(_columnIndexOfBodyText)
          val _tmpHeaderType: TemplateHeaderType
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfHeaderType)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfHeaderType)
          }
          val _tmp_5: TemplateHeaderType? = __whoCallerConverters.toTemplateHeaderType(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateHeaderType', but it was NULL.")
          } else {
            _tmpHeaderType = _tmp_5
          }
          val _tmpHeaderContent: String
          _tmpHeaderContent = _stmt.getText(_columnIndexOfHeaderContent)
          val _tmpFooterText: String
          _tmpFooterText = _stmt.getText(_columnIndexOfFooterText)
          val _tmpSampleVariables: String
          _tmpSampleVariables = _stmt.getText(_columnIndexOfSampleVariables)
          val _tmpButtonsJson: String
          _tmpButtonsJson = _stmt.getText(_columnIndexOfButtonsJson)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpIsApproved: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsApproved).toInt()
          _tmpIsApproved = _tmp_6 != 0
          val _tmpWhatsappTemplateId: String
          _tmpWhatsappTemplateId = _stmt.getText(_columnIndexOfWhatsappTemplateId)
          val _tmpCreatedTimestamp: Long
          _tmpCreatedTimestamp = _stmt.getLong(_columnIndexOfCreatedTimestamp)
          _result = MarketingTemplateEntity(_tmpId,_tmpName,_tmpDisplayName,_tmpCategory,_tmpChannel,_tmpBodyText,_tmpHeaderType,_tmpHeaderContent,_tmpFooterText,_tmpSampleVariables,_tmpButtonsJson,_tmpLanguage,_tmpIsApproved,_tmpWhatsappTemplateId,_tmpCreatedTimestamp)
        } else {
          // No row found, so the caller gets null rather than an exception.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot lookup by exact name match; returns null when no row has that name.
   */
  public override suspend fun getTemplateByName(name: String): MarketingTemplateEntity? {
    // With LIMIT 1 and no ORDER BY, when several rows share a name the query does not decide which
    // one comes back.
    val _sql: String = "SELECT * FROM marketing_templates WHERE name = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The name is bound as text, so the comparison uses SQLite's default case-sensitive text
        // equality: "Promo" does not match "promo".
        _stmt.bindText(_argIndex, name)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDisplayName: Int = getColumnIndexOrThrow(_stmt, "displayName")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfChannel: Int = getColumnIndexOrThrow(_stmt, "channel")
        val _columnIndexOfBodyText: Int = getColumnIndexOrThrow(_stmt, "bodyText")
        val _columnIndexOfHeaderType: Int = getColumnIndexOrThrow(_stmt, "headerType")
        val _columnIndexOfHeaderContent: Int = getColumnIndexOrThrow(_stmt, "headerContent")
        val _columnIndexOfFooterText: Int = getColumnIndexOrThrow(_stmt, "footerText")
        val _columnIndexOfSampleVariables: Int = getColumnIndexOrThrow(_stmt, "sampleVariables")
        val _columnIndexOfButtonsJson: Int = getColumnIndexOrThrow(_stmt, "buttonsJson")
        val _columnIndexOfLanguage: Int = getColumnIndexOrThrow(_stmt, "language")
        val _columnIndexOfIsApproved: Int = getColumnIndexOrThrow(_stmt, "isApproved")
        val _columnIndexOfWhatsappTemplateId: Int = getColumnIndexOrThrow(_stmt, "whatsappTemplateId")
        val _columnIndexOfCreatedTimestamp: Int = getColumnIndexOrThrow(_stmt, "createdTimestamp")
        val _result: MarketingTemplateEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpDisplayName: String
          _tmpDisplayName = _stmt.getText(_columnIndexOfDisplayName)
          val _tmpCategory: TemplateCategory
          val _tmp: String?
          if (_stmt.isNull(_columnIndexOfCategory)) {
            _tmp = null
          } else {
            _tmp = _stmt.getText(_columnIndexOfCategory)
          }
          val _tmp_1: TemplateCategory? = __whoCallerConverters.toTemplateCategory(_tmp)
          if (_tmp_1 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateCategory', but it was NULL.")
          } else {
            _tmpCategory = _tmp_1
          }
          val _tmpChannel: TemplateChannel
          val _tmp_2: String?
          if (_stmt.isNull(_columnIndexOfChannel)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getText(_columnIndexOfChannel)
          }
          val _tmp_3: TemplateChannel? = __whoCallerConverters.toTemplateChannel(_tmp_2)
          if (_tmp_3 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateChannel', but it was NULL.")
          } else {
            _tmpChannel = _tmp_3
          }
          val _tmpBodyText: String
          _tmpBodyText = _stmt.getText(_columnIndexOfBodyText)
          val _tmpHeaderType: TemplateHeaderType
          val _tmp_4: String?
          if (_stmt.isNull(_columnIndexOfHeaderType)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getText(_columnIndexOfHeaderType)
          }
          val _tmp_5: TemplateHeaderType? = __whoCallerConverters.toTemplateHeaderType(_tmp_4)
          if (_tmp_5 == null) {
            error("Expected NON-NULL 'com.example.`data`.model.TemplateHeaderType', but it was NULL.")
          } else {
            _tmpHeaderType = _tmp_5
          }
          val _tmpHeaderContent: String
          _tmpHeaderContent = _stmt.getText(_columnIndexOfHeaderContent)
          val _tmpFooterText: String
          _tmpFooterText = _stmt.getText(_columnIndexOfFooterText)
          val _tmpSampleVariables: String
          _tmpSampleVariables = _stmt.getText(_columnIndexOfSampleVariables)
          val _tmpButtonsJson: String
          _tmpButtonsJson = _stmt.getText(_columnIndexOfButtonsJson)
          val _tmpLanguage: String
          _tmpLanguage = _stmt.getText(_columnIndexOfLanguage)
          val _tmpIsApproved: Boolean
          val _tmp_6: Int
          _tmp_6 = _stmt.getLong(_columnIndexOfIsApproved).toInt()
          _tmpIsApproved = _tmp_6 != 0
          val _tmpWhatsappTemplateId: String
          _tmpWhatsappTemplateId = _stmt.getText(_columnIndexOfWhatsappTemplateId)
          val _tmpCreatedTimestamp: Long
          _tmpCreatedTimestamp = _stmt.getLong(_columnIndexOfCreatedTimestamp)
          _result = MarketingTemplateEntity(_tmpId,_tmpName,_tmpDisplayName,_tmpCategory,_tmpChannel,_tmpBodyText,_tmpHeaderType,_tmpHeaderContent,_tmpFooterText,_tmpSampleVariables,_tmpButtonsJson,_tmpLanguage,_tmpIsApproved,_tmpWhatsappTemplateId,_tmpCreatedTimestamp)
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
   * Returns the number of rows in the table as an Int, read once in a read-only call.
   */
  public override suspend fun getTemplateCount(): Int {
    val _sql: String = "SELECT COUNT(*) FROM marketing_templates"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) always yields exactly one row, even on an empty table where it is 0, so the
        // else branch is only a fallback.
        if (_stmt.step()) {
          val _tmp: Int
          // The count comes back as a Long from column 0, the only column in the result, and is
          // narrowed to Int.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          // Fallback used only if the statement produced no row.
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the row with the given id inside a write transaction; an id with no row deletes
   * nothing and does not fail.
   */
  public override suspend fun deleteTemplateById(id: Long) {
    val _sql: String = "DELETE FROM marketing_templates WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        // A single `step` runs the DELETE; its result is ignored because a DELETE returns no rows.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every row from the table inside a write transaction; open flows on this table re-run
   * and emit empty lists.
   */
  public override suspend fun clearAllTemplates() {
    val _sql: String = "DELETE FROM marketing_templates"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // One `step` runs the unfiltered DELETE; the statement is still closed in the finally
        // block if it throws.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Companion holding the list of type converters that must be provided to the database from
   * outside.
   */
  public companion object {
    /**
     * Empty because this class creates its own `WhoCallerConverters` at field setup, so nothing
     * needs to be registered with the database for it to work.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
