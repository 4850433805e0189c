/*
 * Implements EnquiryDao against the business_enquiries table through Room's connection API. Writes
 * go through performSuspending on a writable connection inside a transaction, and one-shot reads
 * go through it on a read-only connection without one. Observable reads use createFlow, which runs
 * the query again whenever business_enquiries is reported as changed. Every query prepares a
 * statement, binds its 1-based parameters, finds column positions by name, copies each row into an
 * EnquiryEntity and closes the statement in finally. Soft deletion is kept in isDeleted and
 * deletedAt: live queries keep isDeleted = 0, the recycle-bin query keeps isDeleted = 1, and the
 * purge removes recycled rows older than a cutoff.
 */
package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import com.example.data.model.EnquiryEntity

import kotlinx.coroutines.flow.Flow

import kotlin.reflect.KClass

/**
 * Holds the database and three entity adapters, created once per instance and reused by every
 * call. Each method gets its own connection from db for the length of its block, so no statement
 * or cursor state is shared between calls. The suppressed warnings concern cast checks only and
 * have no effect at run time.
 */
@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST")
public class EnquiryDao_Impl(
  private val db: RoomDatabase,
) : EnquiryDao {
  /**
   * Shared by insert and insertEnquiry; insertAndReturnId runs on the connection handed in by
   * performSuspending, so the insert takes part in that call's transaction.
   */
  private val insertAdapter: EntityInsertAdapter<EnquiryEntity> = EnquiryInsertAdapter()

  /**
   * Shared by delete and deleteEnquiry, and always called on the connection of the caller's write
   * transaction.
   */
  private val deleteAdapter: EntityDeleteOrUpdateAdapter<EnquiryEntity> = EnquiryDeleteAdapter()

  /**
   * Used only by update, on the connection of that call's write transaction.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<EnquiryEntity> = EnquiryUpdateAdapter()

  /**
   * Passes isReadOnly false and inTransaction true, so the insert runs on a writable connection
   * inside a transaction. The id returned by insertAndReturnId is the method's result. An
   * exception from the adapter rolls the transaction back and reaches the caller.
   */
  override suspend fun insert(enquiry: EnquiryEntity): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = insertAdapter.insertAndReturnId(_connection, enquiry)
    _result
  }

  /**
   * Does the same work as insert, with the same transaction settings and the same returned id, so
   * either entry point gives identical results.
   */
  override suspend fun insertEnquiry(enquiry: EnquiryEntity): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = insertAdapter.insertAndReturnId(_connection, enquiry)
    _result
  }

  /**
   * The value from handle is the block's last expression but is discarded by the Unit return type,
   * so callers cannot tell whether any row matched.
   */
  override suspend fun delete(enquiry: EnquiryEntity): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapter.handle(_connection, enquiry)
  }

  /**
   * Same steps and same discarded result as delete.
   */
  override suspend fun deleteEnquiry(enquiry: EnquiryEntity): Unit = performSuspending(db, false, true) { _connection ->
    deleteAdapter.handle(_connection, enquiry)
  }

  /**
   * As with delete, the count from handle is dropped: an entity whose row no longer exists changes
   * nothing and raises no error.
   */
  override suspend fun update(enquiry: EnquiryEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapter.handle(_connection, enquiry)
  }

  /**
   * Nothing runs until the Flow is collected. Each collection runs the query, emits a fresh list,
   * and runs it again after every committed write to business_enquiries. Rows whose isDeleted was
   * just set by moveToRecycleBin therefore vanish from the next emission.
   */
  public override fun getAllEnquiries(): Flow<List<EnquiryEntity>> {
    // Keeps live rows only, newest createdAt first; rows with equal createdAt have no guaranteed
    // relative order.
    val _sql: String = "SELECT * FROM business_enquiries WHERE isDeleted = 0 ORDER BY createdAt DESC"
    // inTransaction is false. The table array is what ties re-emission to writes, so a query that
    // also read another table would need that table listed here too.
    return createFlow(db, false, arrayOf("business_enquiries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The finally block closes the native statement even when a column lookup or a step throws.
      try {
        // Positions are resolved by name once per run because SELECT * returns columns in table
        // order. getColumnIndexOrThrow makes the whole query fail if a name is missing, for
        // example after a schema change that drops tags.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEnquiryNumber: Int = getColumnIndexOrThrow(_stmt, "enquiryNumber")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfRequirement: Int = getColumnIndexOrThrow(_stmt, "requirement")
        val _columnIndexOfBudget: Int = getColumnIndexOrThrow(_stmt, "budget")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCallLogId: Int = getColumnIndexOrThrow(_stmt, "callLogId")
        val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
        val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
        val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        // Starts empty, so a table with no live rows yields an empty list rather than null.
        val _result: MutableList<EnquiryEntity> = mutableListOf()
        // step returns true while a row is available and false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: EnquiryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEnquiryNumber: String
          _tmpEnquiryNumber = _stmt.getText(_columnIndexOfEnquiryNumber)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpRequirement: String
          _tmpRequirement = _stmt.getText(_columnIndexOfRequirement)
          val _tmpBudget: Double
          _tmpBudget = _stmt.getDouble(_columnIndexOfBudget)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          // isNull is checked first because SQLite returns 0 when an integer is read from NULL.
          // Without it, an enquiry with no call log would come back with callLogId 0 instead of
          // null.
          val _tmpCallLogId: Long?
          if (_stmt.isNull(_columnIndexOfCallLogId)) {
            _tmpCallLogId = null
          } else {
            _tmpCallLogId = _stmt.getLong(_columnIndexOfCallLogId)
          }
          val _tmpQuotationNumber: String
          _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
          val _tmpQuotationAmount: Double
          _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
          val _tmpQuotationNotes: String
          _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsDeleted: Boolean
          val _tmp: Int
          // isDeleted is stored as an integer. Any nonzero value reads as true, e.g. 1 gives true
          // and 0 gives false; this query's filter means only false reaches the list.
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          // Arguments are positional and must follow EnquiryEntity's constructor order. Swapping
          // two String parameters, such as name and company, would still compile but silently
          // exchange their values.
          _item =
              EnquiryEntity(_tmpId,_tmpEnquiryNumber,_tmpPhone,_tmpName,_tmpCompany,_tmpTitle,_tmpRequirement,_tmpBudget,_tmpStatus,_tmpSource,_tmpCallLogId,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpTags,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        // The list, as the block's last expression, becomes the value the Flow emits for this run.
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot snapshot of the same query as getAllEnquiries, read on a read-only connection
   * (isReadOnly true) with no transaction. Because the SQL and row mapping are written out again
   * here, any change to either must be made in both methods.
   */
  override suspend fun getAllEnquiriesList(): List<EnquiryEntity> = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM business_enquiries WHERE isDeleted = 0 ORDER BY createdAt DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfEnquiryNumber: Int = getColumnIndexOrThrow(_stmt, "enquiryNumber")
      val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfRequirement: Int = getColumnIndexOrThrow(_stmt, "requirement")
      val _columnIndexOfBudget: Int = getColumnIndexOrThrow(_stmt, "budget")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfCallLogId: Int = getColumnIndexOrThrow(_stmt, "callLogId")
      val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
      val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
      val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
      val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
      // Returned as-is after the loop; an empty table gives an empty list.
      val _result: MutableList<EnquiryEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: EnquiryEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpEnquiryNumber: String
        _tmpEnquiryNumber = _stmt.getText(_columnIndexOfEnquiryNumber)
        val _tmpPhone: String
        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpCompany: String
        _tmpCompany = _stmt.getText(_columnIndexOfCompany)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpRequirement: String
        _tmpRequirement = _stmt.getText(_columnIndexOfRequirement)
        val _tmpBudget: Double
        // getDouble also converts integer-stored values, so a budget saved as 500 comes back as
        // 500.0.
        _tmpBudget = _stmt.getDouble(_columnIndexOfBudget)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpSource: String
        _tmpSource = _stmt.getText(_columnIndexOfSource)
        val _tmpCallLogId: Long?
        if (_stmt.isNull(_columnIndexOfCallLogId)) {
          _tmpCallLogId = null
        } else {
          _tmpCallLogId = _stmt.getLong(_columnIndexOfCallLogId)
        }
        val _tmpQuotationNumber: String
        _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
        val _tmpQuotationAmount: Double
        _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
        val _tmpQuotationNotes: String
        _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
        val _tmpTags: String
        _tmpTags = _stmt.getText(_columnIndexOfTags)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpIsDeleted: Boolean
        val _tmp: Int
        // Only rows with isDeleted = 0 pass the WHERE clause, so this always yields false here;
        // the conversion is kept for a uniform row mapping.
        _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
        _tmpIsDeleted = _tmp != 0
        val _tmpDeletedAt: Long
        _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
        _item =
            EnquiryEntity(_tmpId,_tmpEnquiryNumber,_tmpPhone,_tmpName,_tmpCompany,_tmpTitle,_tmpRequirement,_tmpBudget,_tmpStatus,_tmpSource,_tmpCallLogId,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpTags,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted,_tmpDeletedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Matches phone exactly with =, with no normalisation: values that differ only in spacing or a
   * leading plus sign are treated as different phones. Only live rows are returned, newest first,
   * and the Flow re-emits on any write to business_enquiries.
   */
  public override fun getEnquiriesByPhone(phone: String): Flow<List<EnquiryEntity>> {
    val _sql: String = "SELECT * FROM business_enquiries WHERE phone = ? AND isDeleted = 0 ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("business_enquiries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // SQLite parameters are 1-based; index 1 is the single ? in the phone comparison. A new
        // statement is prepared and bound on every run of the Flow.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, phone)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEnquiryNumber: Int = getColumnIndexOrThrow(_stmt, "enquiryNumber")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfRequirement: Int = getColumnIndexOrThrow(_stmt, "requirement")
        val _columnIndexOfBudget: Int = getColumnIndexOrThrow(_stmt, "budget")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCallLogId: Int = getColumnIndexOrThrow(_stmt, "callLogId")
        val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
        val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
        val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<EnquiryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EnquiryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEnquiryNumber: String
          _tmpEnquiryNumber = _stmt.getText(_columnIndexOfEnquiryNumber)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpRequirement: String
          _tmpRequirement = _stmt.getText(_columnIndexOfRequirement)
          val _tmpBudget: Double
          _tmpBudget = _stmt.getDouble(_columnIndexOfBudget)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          // Same NULL guard as elsewhere: without isNull, a missing call log id would read as 0.
          val _tmpCallLogId: Long?
          if (_stmt.isNull(_columnIndexOfCallLogId)) {
            _tmpCallLogId = null
          } else {
            _tmpCallLogId = _stmt.getLong(_columnIndexOfCallLogId)
          }
          val _tmpQuotationNumber: String
          _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
          val _tmpQuotationAmount: Double
          _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
          val _tmpQuotationNotes: String
          _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          _item =
              EnquiryEntity(_tmpId,_tmpEnquiryNumber,_tmpPhone,_tmpName,_tmpCompany,_tmpTitle,_tmpRequirement,_tmpBudget,_tmpStatus,_tmpSource,_tmpCallLogId,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpTags,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of getEnquiriesByPhone on a read-only connection. It shares that method's SQL
   * and mapping, so edits to one must be mirrored in the other.
   */
  override suspend fun getEnquiriesListByPhone(phone: String): List<EnquiryEntity> = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM business_enquiries WHERE phone = ? AND isDeleted = 0 ORDER BY createdAt DESC"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Binding happens before any step; the column lookups that follow depend only on the
      // prepared SQL, not on the bound value.
      _stmt.bindText(_argIndex, phone)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfEnquiryNumber: Int = getColumnIndexOrThrow(_stmt, "enquiryNumber")
      val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfRequirement: Int = getColumnIndexOrThrow(_stmt, "requirement")
      val _columnIndexOfBudget: Int = getColumnIndexOrThrow(_stmt, "budget")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfCallLogId: Int = getColumnIndexOrThrow(_stmt, "callLogId")
      val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
      val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
      val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
      val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
      val _result: MutableList<EnquiryEntity> = mutableListOf()
      while (_stmt.step()) {
        val _item: EnquiryEntity
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpEnquiryNumber: String
        _tmpEnquiryNumber = _stmt.getText(_columnIndexOfEnquiryNumber)
        val _tmpPhone: String
        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpCompany: String
        _tmpCompany = _stmt.getText(_columnIndexOfCompany)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpRequirement: String
        _tmpRequirement = _stmt.getText(_columnIndexOfRequirement)
        val _tmpBudget: Double
        _tmpBudget = _stmt.getDouble(_columnIndexOfBudget)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpSource: String
        _tmpSource = _stmt.getText(_columnIndexOfSource)
        val _tmpCallLogId: Long?
        if (_stmt.isNull(_columnIndexOfCallLogId)) {
          _tmpCallLogId = null
        } else {
          _tmpCallLogId = _stmt.getLong(_columnIndexOfCallLogId)
        }
        val _tmpQuotationNumber: String
        _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
        val _tmpQuotationAmount: Double
        _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
        val _tmpQuotationNotes: String
        _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
        val _tmpTags: String
        _tmpTags = _stmt.getText(_columnIndexOfTags)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpIsDeleted: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
        _tmpIsDeleted = _tmp != 0
        val _tmpDeletedAt: Long
        _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
        _item =
            EnquiryEntity(_tmpId,_tmpEnquiryNumber,_tmpPhone,_tmpName,_tmpCompany,_tmpTitle,_tmpRequirement,_tmpBudget,_tmpStatus,_tmpSource,_tmpCallLogId,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpTags,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted,_tmpDeletedAt)
        _result.add(_item)
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Lists the recycle bin: isDeleted = 1 only, ordered by deletedAt with the most recent deletion
   * first. A row whose isDeleted holds a value other than 0 or 1 would appear in neither this list
   * nor the live lists.
   */
  public override fun getRecycledEnquiries(): Flow<List<EnquiryEntity>> {
    // deletedAt is the now value stored by moveToRecycleBin, so the order follows when items were
    // recycled, not when they were created.
    val _sql: String = "SELECT * FROM business_enquiries WHERE isDeleted = 1 ORDER BY deletedAt DESC"
    return createFlow(db, false, arrayOf("business_enquiries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfEnquiryNumber: Int = getColumnIndexOrThrow(_stmt, "enquiryNumber")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfRequirement: Int = getColumnIndexOrThrow(_stmt, "requirement")
        val _columnIndexOfBudget: Int = getColumnIndexOrThrow(_stmt, "budget")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCallLogId: Int = getColumnIndexOrThrow(_stmt, "callLogId")
        val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
        val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
        val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<EnquiryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EnquiryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEnquiryNumber: String
          _tmpEnquiryNumber = _stmt.getText(_columnIndexOfEnquiryNumber)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpRequirement: String
          _tmpRequirement = _stmt.getText(_columnIndexOfRequirement)
          val _tmpBudget: Double
          _tmpBudget = _stmt.getDouble(_columnIndexOfBudget)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCallLogId: Long?
          if (_stmt.isNull(_columnIndexOfCallLogId)) {
            _tmpCallLogId = null
          } else {
            _tmpCallLogId = _stmt.getLong(_columnIndexOfCallLogId)
          }
          val _tmpQuotationNumber: String
          _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
          val _tmpQuotationAmount: Double
          _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
          val _tmpQuotationNotes: String
          _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          // In this query every row read has isDeleted = 1, so this is always true.
          _tmpIsDeleted = _tmp != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          _item =
              EnquiryEntity(_tmpId,_tmpEnquiryNumber,_tmpPhone,_tmpName,_tmpCompany,_tmpTitle,_tmpRequirement,_tmpBudget,_tmpStatus,_tmpSource,_tmpCallLogId,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpTags,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the enquiryNumber of every row, live and recycled, in no set order.
   */
  override suspend fun getAllEnquiryNumbers(): List<String> = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT enquiryNumber FROM business_enquiries"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      val _result: MutableList<String> = mutableListOf()
      while (_stmt.step()) {
        _result.add(_stmt.getText(0))
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Has no isDeleted filter, so a recycled enquiry is still returned by id. The result is null
   * only when no row has that id; after deleteById or a purge, the same id yields null.
   */
  override suspend fun getEnquiryById(id: Long): EnquiryEntity? = performSuspending(db, true, false) { _connection ->
    val _sql: String = "SELECT * FROM business_enquiries WHERE id = ? LIMIT 1"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
      val _columnIndexOfEnquiryNumber: Int = getColumnIndexOrThrow(_stmt, "enquiryNumber")
      val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
      val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
      val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
      val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
      val _columnIndexOfRequirement: Int = getColumnIndexOrThrow(_stmt, "requirement")
      val _columnIndexOfBudget: Int = getColumnIndexOrThrow(_stmt, "budget")
      val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
      val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
      val _columnIndexOfCallLogId: Int = getColumnIndexOrThrow(_stmt, "callLogId")
      val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
      val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
      val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
      val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
      val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
      val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
      val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
      val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
      val _result: EnquiryEntity?
      if (_stmt.step()) {
        val _tmpId: Long
        _tmpId = _stmt.getLong(_columnIndexOfId)
        val _tmpEnquiryNumber: String
        _tmpEnquiryNumber = _stmt.getText(_columnIndexOfEnquiryNumber)
        val _tmpPhone: String
        _tmpPhone = _stmt.getText(_columnIndexOfPhone)
        val _tmpName: String
        _tmpName = _stmt.getText(_columnIndexOfName)
        val _tmpCompany: String
        _tmpCompany = _stmt.getText(_columnIndexOfCompany)
        val _tmpTitle: String
        _tmpTitle = _stmt.getText(_columnIndexOfTitle)
        val _tmpRequirement: String
        _tmpRequirement = _stmt.getText(_columnIndexOfRequirement)
        val _tmpBudget: Double
        _tmpBudget = _stmt.getDouble(_columnIndexOfBudget)
        val _tmpStatus: String
        _tmpStatus = _stmt.getText(_columnIndexOfStatus)
        val _tmpSource: String
        _tmpSource = _stmt.getText(_columnIndexOfSource)
        val _tmpCallLogId: Long?
        if (_stmt.isNull(_columnIndexOfCallLogId)) {
          _tmpCallLogId = null
        } else {
          _tmpCallLogId = _stmt.getLong(_columnIndexOfCallLogId)
        }
        val _tmpQuotationNumber: String
        _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
        val _tmpQuotationAmount: Double
        _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
        val _tmpQuotationNotes: String
        _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
        val _tmpTags: String
        _tmpTags = _stmt.getText(_columnIndexOfTags)
        val _tmpCreatedAt: Long
        _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
        val _tmpUpdatedAt: Long
        _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
        val _tmpIsDeleted: Boolean
        val _tmp: Int
        _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
        _tmpIsDeleted = _tmp != 0
        val _tmpDeletedAt: Long
        _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
        _result =
            EnquiryEntity(_tmpId,_tmpEnquiryNumber,_tmpPhone,_tmpName,_tmpCompany,_tmpTitle,_tmpRequirement,_tmpBudget,_tmpStatus,_tmpSource,_tmpCallLogId,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpTags,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted,_tmpDeletedAt)
      } else {
        // Reached when step returns false on the first call, meaning no row matched the id.
        _result = null
      }
      _result
    } finally {
      _stmt.close()
    }
  }

  /**
   * Substring search over the live rows, newest first, re-emitted whenever business_enquiries
   * changes. A row is included when any one of name, phone, title, requirement or company contains
   * the query text.
   */
  public override fun searchEnquiries(query: String): Flow<List<EnquiryEntity>> {
    // The parentheses make isDeleted = 0 apply to all five LIKE tests. Without them, AND binds
    // tighter than OR, and recycled rows matching on phone or later columns would leak in. '%' ||
    // ? || '%' builds the pattern, so an empty query becomes '%%' and matches every non-null
    // value.
    val _sql: String = "SELECT * FROM business_enquiries WHERE isDeleted = 0 AND (name LIKE '%' || ? || '%' OR phone LIKE '%' || ? || '%' OR title LIKE '%' || ? || '%' OR requirement LIKE '%' || ? || '%' OR company LIKE '%' || ? || '%') ORDER BY createdAt DESC"
    return createFlow(db, false, arrayOf("business_enquiries")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The same query is bound to all five placeholders. Indexes 1 to 5 follow the SQL left to
        // right: name, phone, title, requirement, company. Searching one more column needs both a
        // new placeholder and a new binding.
        var _argIndex: Int = 1
        // The text is used inside LIKE without an ESCAPE clause, so % and _ typed by the user act
        // as wildcards. SQLite's LIKE ignores case for ASCII letters by default, so "tile" matches
        // a title of "Floor Tiles".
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
        val _columnIndexOfEnquiryNumber: Int = getColumnIndexOrThrow(_stmt, "enquiryNumber")
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfRequirement: Int = getColumnIndexOrThrow(_stmt, "requirement")
        val _columnIndexOfBudget: Int = getColumnIndexOrThrow(_stmt, "budget")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfCallLogId: Int = getColumnIndexOrThrow(_stmt, "callLogId")
        val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
        val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
        val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _result: MutableList<EnquiryEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: EnquiryEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpEnquiryNumber: String
          _tmpEnquiryNumber = _stmt.getText(_columnIndexOfEnquiryNumber)
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpRequirement: String
          _tmpRequirement = _stmt.getText(_columnIndexOfRequirement)
          val _tmpBudget: Double
          _tmpBudget = _stmt.getDouble(_columnIndexOfBudget)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpCallLogId: Long?
          if (_stmt.isNull(_columnIndexOfCallLogId)) {
            _tmpCallLogId = null
          } else {
            _tmpCallLogId = _stmt.getLong(_columnIndexOfCallLogId)
          }
          val _tmpQuotationNumber: String
          _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
          val _tmpQuotationAmount: Double
          _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
          val _tmpQuotationNotes: String
          _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpIsDeleted: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          _item =
              EnquiryEntity(_tmpId,_tmpEnquiryNumber,_tmpPhone,_tmpName,_tmpCompany,_tmpTitle,_tmpRequirement,_tmpBudget,_tmpStatus,_tmpSource,_tmpCallLogId,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpTags,_tmpCreatedAt,_tmpUpdatedAt,_tmpIsDeleted,_tmpDeletedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft-deletes by id. The row stays in the table, leaves the live lists and search, and shows up
   * in getRecycledEnquiries. An id with no row changes nothing and raises no error.
   */
  override suspend fun moveToRecycleBin(id: Long, now: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE business_enquiries SET isDeleted = 1, deletedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Parameter 1 is deletedAt and parameter 2 is the id. The stored now is later compared with
      // purgeExpiredRecycledItems' cutoff, so it must use the same time unit as that cutoff.
      _stmt.bindLong(_argIndex, now)
      _argIndex = 2
      _stmt.bindLong(_argIndex, id)
      // One step runs the UPDATE; its return value is unused because an UPDATE yields no rows.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Undoes moveToRecycleBin by setting isDeleted to 0 and deletedAt to 0. The purge requires
   * isDeleted = 1, so the zeroed deletedAt cannot cause a restored row to be purged. The write
   * commits in a transaction, so observing flows re-emit with the row back in the live lists.
   */
  override suspend fun restoreFromRecycleBin(id: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE business_enquiries SET isDeleted = 0, deletedAt = 0 WHERE id = ?"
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
   * Hard-deletes recycled rows whose deletedAt is strictly less than olderThan. With olderThan =
   * 1000, a row deleted at 999 is removed and one deleted at 1000 is kept. Live rows are never
   * touched, whatever their deletedAt.
   */
  override suspend fun purgeExpiredRecycledItems(olderThan: Long): Int = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM business_enquiries WHERE isDeleted = 1 AND deletedAt < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, olderThan)
      _stmt.step()
      // Read on the same connection right after this DELETE, so the count is the number of rows it
      // removed; as the block's last expression, it is the method's Int result.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  /**
   * Permanent removal by id, whether or not the row is in the recycle bin; it skips the
   * soft-delete path entirely. An unknown id changes nothing and raises no error.
   */
  override suspend fun deleteById(id: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM business_enquiries WHERE id = ?"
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
   * Sets status to the given text and updatedAt to timestamp. isDeleted is not checked, so a
   * recycled row can also be updated. The status value is stored exactly as passed, with no check
   * against a fixed set.
   */
  override suspend fun updateStatus(
    id: Long,
    status: String,
    timestamp: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE business_enquiries SET status = ?, updatedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      // Bound in placeholder order: 1 status, 2 updatedAt, 3 id.
      _stmt.bindText(_argIndex, status)
      _argIndex = 2
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 3
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Writes the three quotation fields, forces status to the literal 'QUOTED' and stamps updatedAt,
   * all in one UPDATE inside a transaction. Either every column changes or none does. Calling it
   * again overwrites the earlier quotation values.
   */
  override suspend fun attachQuotation(
    id: Long,
    quotationNumber: String,
    quotationAmount: Double,
    quotationNotes: String,
    timestamp: Long,
  ): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE business_enquiries SET quotationNumber = ?, quotationAmount = ?, quotationNotes = ?, status = 'QUOTED', updatedAt = ? WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // Placeholder order: 1 quotationNumber, 2 quotationAmount as a double, 3 quotationNotes, 4
      // updatedAt, 5 id; status needs no binding because it is written literally in the SQL.
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, quotationNumber)
      _argIndex = 2
      _stmt.bindDouble(_argIndex, quotationAmount)
      _argIndex = 3
      _stmt.bindText(_argIndex, quotationNotes)
      _argIndex = 4
      _stmt.bindLong(_argIndex, timestamp)
      _argIndex = 5
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes every row, live and recycled alike, without going through the recycle bin. Flows on
   * business_enquiries re-emit empty lists once the transaction commits.
   */
  override suspend fun clearAllEnquiries(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM business_enquiries"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * getRequiredConverters returns an empty list because every column is read with the statement's
   * built-in long, double and text getters, with no type converter classes involved.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}

private const val ENQUIRY_COLUMNS: String = "`id`,`enquiryNumber`,`phone`,`name`,`company`,`title`,`requirement`,`budget`,`status`,`source`,`callLogId`,`quotationNumber`,`quotationAmount`,`quotationNotes`,`tags`,`createdAt`,`updatedAt`,`isDeleted`,`deletedAt`"

/** Binds the 19 business_enquiries columns in the order [ENQUIRY_COLUMNS] lists them. */
private fun bindEnquiry(statement: SQLiteStatement, entity: EnquiryEntity) {
  statement.bindLong(1, entity.id)
  statement.bindText(2, entity.enquiryNumber)
  statement.bindText(3, entity.phone)
  statement.bindText(4, entity.name)
  statement.bindText(5, entity.company)
  statement.bindText(6, entity.title)
  statement.bindText(7, entity.requirement)
  statement.bindDouble(8, entity.budget)
  statement.bindText(9, entity.status)
  statement.bindText(10, entity.source)
  val _tmpCallLogId: Long? = entity.callLogId
  if (_tmpCallLogId == null) {
    statement.bindNull(11)
  } else {
    statement.bindLong(11, _tmpCallLogId)
  }
  statement.bindText(12, entity.quotationNumber)
  statement.bindDouble(13, entity.quotationAmount)
  statement.bindText(14, entity.quotationNotes)
  statement.bindText(15, entity.tags)
  statement.bindLong(16, entity.createdAt)
  statement.bindLong(17, entity.updatedAt)
  statement.bindLong(18, if (entity.isDeleted) 1L else 0L)
  statement.bindLong(19, entity.deletedAt)
}

/** INSERT OR ABORT; an id of 0 lets SQLite choose the key. */
private class EnquiryInsertAdapter : EntityInsertAdapter<EnquiryEntity>() {
  protected override fun createQuery(): String = "INSERT OR ABORT INTO `business_enquiries` ($ENQUIRY_COLUMNS) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: EnquiryEntity) {
    bindEnquiry(statement, entity)
  }
}

/** Deletes the row with the entity's id. */
private class EnquiryDeleteAdapter : EntityDeleteOrUpdateAdapter<EnquiryEntity>() {
  protected override fun createQuery(): String = "DELETE FROM `business_enquiries` WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: EnquiryEntity) {
    statement.bindLong(1, entity.id)
  }
}

/** UPDATE OR ABORT: rewrites every column of the row with the entity's id. */
private class EnquiryUpdateAdapter : EntityDeleteOrUpdateAdapter<EnquiryEntity>() {
  protected override fun createQuery(): String = "UPDATE OR ABORT `business_enquiries` SET " +
      ENQUIRY_COLUMNS.split(",").joinToString(",") { "$it = ?" } + " WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: EnquiryEntity) {
    bindEnquiry(statement, entity)
    statement.bindLong(20, entity.id)
  }
}
