/*
 * Stores and reads contacts in the networking_contacts table through Room, implementing every
 * NetworkingDao operation on one shared RoomDatabase. Three statement adapters, built once in
 * init, bind an entity's fields in a fixed column order for insert, delete-by-id and update. The
 * write methods run those adapters or raw DELETE statements on a writable connection inside a
 * transaction. The read methods map each result row back into a NetworkingContactEntity by
 * resolving column indices by name. Most list queries keep only the lowest-id row per phone and
 * sort by most recent contact, and the Flow-returning ones re-run whenever networking_contacts is
 * written through this database.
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
import com.example.data.model.NetworkingContactEntity
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress(
  "NAME_SHADOWING",
  "UNCHECKED_CAST",
  "DEPRECATION",
  "REDUNDANT_PROJECTION",
  "REMOVAL",
)
/**
 * Every method goes through the RoomDatabase passed in here, so all reads and writes share that
 * database's connections and change tracking.
 */
public class NetworkingDao_Impl(
  __db: RoomDatabase,
) : NetworkingDao {
  /**
   * Shared by every method, including the Flows, which watch it for writes to networking_contacts.
   */
  private val __db: RoomDatabase

  /**
   * One adapter serves insert, insertNetworkingContact, insertAll and insertNetworkingContacts, so
   * changing its SQL or binding changes all four.
   */
  private val __insertAdapterOfNetworkingContactEntity:
      EntityInsertAdapter<NetworkingContactEntity>

  /**
   * Serves both delete and deleteNetworkingContact; only the entity's id is used.
   */
  private val __deleteAdapterOfNetworkingContactEntity:
      EntityDeleteOrUpdateAdapter<NetworkingContactEntity>

  /**
   * Serves both update and updateNetworkingContact.
   */
  private val __updateAdapterOfNetworkingContactEntity:
      EntityDeleteOrUpdateAdapter<NetworkingContactEntity>
  init {
    this.__db = __db
    // OR REPLACE deletes any row that conflicts on a key and writes the new one instead of
    // failing. nullif(?, 0) turns an id of 0 into NULL, so SQLite picks the key itself: an entity
    // with id 0 becomes a new row, while an entity with id 7 replaces row 7.
    this.__insertAdapterOfNetworkingContactEntity = object :
        EntityInsertAdapter<NetworkingContactEntity>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `networking_contacts` (`id`,`phone`,`name`,`company`,`category`,`serviceOrProduct`,`email`,`notes`,`tags`,`rating`,`createdAt`,`lastContactedTimestamp`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter positions 1 to 12 must follow the column list in createQuery exactly. Rating is
      // a Float widened to Double because SQLite binds real numbers as doubles.
      protected override fun bind(statement: SQLiteStatement, entity: NetworkingContactEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.phone)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.company)
        statement.bindText(5, entity.category)
        statement.bindText(6, entity.serviceOrProduct)
        statement.bindText(7, entity.email)
        statement.bindText(8, entity.notes)
        statement.bindText(9, entity.tags)
        statement.bindDouble(10, entity.rating.toDouble())
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.lastContactedTimestamp)
      }
    }
    // Rows are matched by id alone, so an entity whose other fields differ from the stored row is
    // still deleted; an id with no row deletes nothing.
    this.__deleteAdapterOfNetworkingContactEntity = object :
        EntityDeleteOrUpdateAdapter<NetworkingContactEntity>() {
      protected override fun createQuery(): String =
          "DELETE FROM `networking_contacts` WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: NetworkingContactEntity) {
        statement.bindLong(1, entity.id)
      }
    }
    // OR ABORT makes a constraint violation throw and undo this statement. An entity whose id has
    // no row changes nothing and raises no error.
    this.__updateAdapterOfNetworkingContactEntity = object :
        EntityDeleteOrUpdateAdapter<NetworkingContactEntity>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `networking_contacts` SET `id` = ?,`phone` = ?,`name` = ?,`company` = ?,`category` = ?,`serviceOrProduct` = ?,`email` = ?,`notes` = ?,`tags` = ?,`rating` = ?,`createdAt` = ?,`lastContactedTimestamp` = ? WHERE `id` = ?"

      // The id is bound twice: at position 1 as the value to write and at position 13 in the WHERE
      // clause. The row is therefore found and rewritten under the same id, so this update cannot
      // move a row to a new id.
      protected override fun bind(statement: SQLiteStatement, entity: NetworkingContactEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.phone)
        statement.bindText(3, entity.name)
        statement.bindText(4, entity.company)
        statement.bindText(5, entity.category)
        statement.bindText(6, entity.serviceOrProduct)
        statement.bindText(7, entity.email)
        statement.bindText(8, entity.notes)
        statement.bindText(9, entity.tags)
        statement.bindDouble(10, entity.rating.toDouble())
        statement.bindLong(11, entity.createdAt)
        statement.bindLong(12, entity.lastContactedTimestamp)
        statement.bindLong(13, entity.id)
      }
    }
  }

  /**
   * The arguments mean not read-only and in a transaction. The returned Long is the rowid SQLite
   * reports for the written row, which for id 0 is the newly assigned id.
   */
  public override suspend fun insert(contact: NetworkingContactEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfNetworkingContactEntity.insertAndReturnId(_connection, contact)
    _result
  }

  /**
   * Runs the same adapter and statement as insert, so the two return identical results for the
   * same entity.
   */
  public override suspend fun insertNetworkingContact(contact: NetworkingContactEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfNetworkingContactEntity.insertAndReturnId(_connection, contact)
    _result
  }

  /**
   * Every entity is written in one transaction, so an exception part way through leaves none of
   * the batch stored. Entities sharing an id overwrite each other in list order, and an empty list
   * writes no rows.
   */
  public override suspend fun insertAll(contacts: List<NetworkingContactEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNetworkingContactEntity.insert(_connection, contacts)
  }

  /**
   * Same adapter and transaction behaviour as insertAll.
   */
  public override suspend fun insertNetworkingContacts(contacts: List<NetworkingContactEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfNetworkingContactEntity.insert(_connection, contacts)
  }

  /**
   * Removes at most one row, the one whose id equals contact.id.
   */
  public override suspend fun delete(contact: NetworkingContactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfNetworkingContactEntity.handle(_connection, contact)
  }

  /**
   * Same statement as delete.
   */
  public override suspend fun deleteNetworkingContact(contact: NetworkingContactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfNetworkingContactEntity.handle(_connection, contact)
  }

  /**
   * Rewrites all columns of the row whose id matches contact.id.
   */
  public override suspend fun update(contact: NetworkingContactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfNetworkingContactEntity.handle(_connection, contact)
  }

  /**
   * Same statement as update.
   */
  public override suspend fun updateNetworkingContact(contact: NetworkingContactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfNetworkingContactEntity.handle(_connection, contact)
  }

  /**
   * Runs the interface's own upsertNetworkingContact body inside one transaction, so every DAO
   * call that body makes commits together or rolls back together if it throws. The returned Long
   * is whatever that body returns.
   */
  public override suspend fun upsertNetworkingContact(contact: NetworkingContactEntity): Long = performInTransactionSuspending(__db) {
    super@NetworkingDao_Impl.upsertNetworkingContact(contact)
  }

  /**
   * Same transactional wrapping for the list form: a failure on any element rolls back the whole
   * list.
   */
  public override suspend fun upsertNetworkingContacts(contacts: List<NetworkingContactEntity>): Unit = performInTransactionSuspending(__db) {
    super@NetworkingDao_Impl.upsertNetworkingContacts(contacts)
  }

  /**
   * createFlow runs the query once on collection and again after each write to networking_contacts
   * through this database, emitting a fresh list every time. The false argument means the query
   * runs without a transaction.
   */
  public override fun getAllNetworkingContacts(): Flow<List<NetworkingContactEntity>> {
    // The subquery keeps one row per phone, the one with the smallest id. With rows 3 and 8
    // sharing a phone, only row 3 is returned. Ties on lastContactedTimestamp fall back to newer
    // createdAt first.
    val _sql: String = "SELECT * FROM networking_contacts WHERE id IN (SELECT MIN(id) FROM networking_contacts GROUP BY phone) ORDER BY lastContactedTimestamp DESC, createdAt DESC"
    return createFlow(__db, false, arrayOf("networking_contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the statement even if column lookup or row mapping throws.
      try {
        // Indices are resolved once by name before the loop, and getColumnIndexOrThrow throws if
        // the table lacks a column, so schema and entity must stay in step.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfServiceOrProduct: Int = getColumnIndexOrThrow(_stmt, "serviceOrProduct")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _result: MutableList<NetworkingContactEntity> = mutableListOf()
        // Each step moves to the next row and returns false after the last one, so an empty table
        // yields an empty list.
        while (_stmt.step()) {
          val _item: NetworkingContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpServiceOrProduct: String
          _tmpServiceOrProduct = _stmt.getText(_columnIndexOfServiceOrProduct)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpRating: Float
          // Read back as a double and narrowed to Float, the reverse of the widening in the insert
          // and update bindings.
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          // Arguments are positional and must follow the entity constructor's parameter order.
          _item = NetworkingContactEntity(_tmpId,_tmpPhone,_tmpName,_tmpCompany,_tmpCategory,_tmpServiceOrProduct,_tmpEmail,_tmpNotes,_tmpTags,_tmpRating,_tmpCreatedAt,_tmpLastContactedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getAllNetworkingContacts with the same SQL. The flags mean read-only and no
   * transaction, and the result does not update after later writes.
   */
  public override suspend fun getAllNetworkingContactsList(): List<NetworkingContactEntity> {
    val _sql: String = "SELECT * FROM networking_contacts WHERE id IN (SELECT MIN(id) FROM networking_contacts GROUP BY phone) ORDER BY lastContactedTimestamp DESC, createdAt DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfServiceOrProduct: Int = getColumnIndexOrThrow(_stmt, "serviceOrProduct")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _result: MutableList<NetworkingContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NetworkingContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpServiceOrProduct: String
          _tmpServiceOrProduct = _stmt.getText(_columnIndexOfServiceOrProduct)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          _item = NetworkingContactEntity(_tmpId,_tmpPhone,_tmpName,_tmpCompany,_tmpCategory,_tmpServiceOrProduct,_tmpEmail,_tmpNotes,_tmpTags,_tmpRating,_tmpCreatedAt,_tmpLastContactedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun getContactsByCategory(category: String): Flow<List<NetworkingContactEntity>> {
    // The lowest id per phone is found across the whole table, before the category filter applies.
    // If a phone's rows 2 and 5 have categories A and B, row 2 appears for A and the phone appears
    // nowhere for B. Sorting uses only lastContactedTimestamp, with no createdAt tie-break.
    val _sql: String =
        "SELECT * FROM networking_contacts WHERE category = ? AND id IN (SELECT MIN(id) FROM networking_contacts GROUP BY phone) ORDER BY lastContactedTimestamp DESC"
    return createFlow(__db, false, arrayOf("networking_contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The one placeholder, category = ?, is at index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, category)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfServiceOrProduct: Int = getColumnIndexOrThrow(_stmt, "serviceOrProduct")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _result: MutableList<NetworkingContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NetworkingContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpServiceOrProduct: String
          _tmpServiceOrProduct = _stmt.getText(_columnIndexOfServiceOrProduct)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          _item = NetworkingContactEntity(_tmpId,_tmpPhone,_tmpName,_tmpCompany,_tmpCategory,_tmpServiceOrProduct,_tmpEmail,_tmpNotes,_tmpTags,_tmpRating,_tmpCreatedAt,_tmpLastContactedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun getContactByPhone(phone: String): NetworkingContactEntity? {
    // Unlike the list queries, this one does not apply the lowest-id rule. With several rows for
    // the same phone and no ORDER BY, SQLite decides which single row LIMIT 1 keeps.
    val _sql: String = "SELECT * FROM networking_contacts WHERE phone = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, phone)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfServiceOrProduct: Int = getColumnIndexOrThrow(_stmt, "serviceOrProduct")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _result: NetworkingContactEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpServiceOrProduct: String
          _tmpServiceOrProduct = _stmt.getText(_columnIndexOfServiceOrProduct)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          _result = NetworkingContactEntity(_tmpId,_tmpPhone,_tmpName,_tmpCompany,_tmpCategory,_tmpServiceOrProduct,_tmpEmail,_tmpNotes,_tmpTags,_tmpRating,_tmpCreatedAt,_tmpLastContactedTimestamp)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun searchNetworkingContacts(query: String): Flow<List<NetworkingContactEntity>> {
    // Each '%' || ? || '%' wraps the query as a substring pattern, so "ann" matches "Joanna". LIKE
    // in SQLite ignores ASCII case by default. Because the query is not escaped, a '%' or '_' in
    // it acts as a wildcard, and an empty query matches every row kept by the lowest-id rule.
    // Email, notes and category are not searched.
    val _sql: String =
        "SELECT * FROM networking_contacts WHERE (name LIKE '%' || ? || '%' OR phone LIKE '%' || ? || '%' OR company LIKE '%' || ? || '%' OR serviceOrProduct LIKE '%' || ? || '%' OR tags LIKE '%' || ? || '%') AND id IN (SELECT MIN(id) FROM networking_contacts GROUP BY phone) ORDER BY lastContactedTimestamp DESC"
    return createFlow(__db, false, arrayOf("networking_contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The five placeholders, one per searched column, all receive the same query text at
        // indices 1 to 5.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfCategory: Int = getColumnIndexOrThrow(_stmt, "category")
        val _columnIndexOfServiceOrProduct: Int = getColumnIndexOrThrow(_stmt, "serviceOrProduct")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfRating: Int = getColumnIndexOrThrow(_stmt, "rating")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _result: MutableList<NetworkingContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: NetworkingContactEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpCategory: String
          _tmpCategory = _stmt.getText(_columnIndexOfCategory)
          val _tmpServiceOrProduct: String
          _tmpServiceOrProduct = _stmt.getText(_columnIndexOfServiceOrProduct)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpRating: Float
          _tmpRating = _stmt.getDouble(_columnIndexOfRating).toFloat()
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          _item = NetworkingContactEntity(_tmpId,_tmpPhone,_tmpName,_tmpCompany,_tmpCategory,_tmpServiceOrProduct,_tmpEmail,_tmpNotes,_tmpTags,_tmpRating,_tmpCreatedAt,_tmpLastContactedTimestamp)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  // Keeps only the row with the lowest id for each phone number.
  public override suspend fun removeDuplicateNetworkingContacts(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM networking_contacts WHERE id NOT IN (SELECT MIN(id) FROM networking_contacts GROUP BY phone)"
    // use closes the statement after the single step that runs the delete. The statement produces
    // no rows, so the step's result is ignored.
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * Deletes nothing if no row has this id; observing Flows are still triggered by the write.
   */
  public override suspend fun deleteById(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM networking_contacts WHERE id = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    }
  }

  /**
   * Removes every row with this phone, including rows that the lowest-id rule hides from the list
   * queries.
   */
  public override suspend fun deleteByPhone(phone: String): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM networking_contacts WHERE phone = ?"
    _connection.prepare(_sql).use { _stmt ->
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, phone)
      _stmt.step()
    }
  }

  /**
   * Empties the table in one statement, after which the observing Flows emit empty lists.
   */
  public override suspend fun clearAllNetworkingContacts(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM networking_contacts"
    _connection.prepare(_sql).use { _stmt ->
      _stmt.step()
    }
  }

  /**
   * The empty list means no Room type converters are involved: every column maps directly to a
   * Long, String or Float field.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
