/*
 * Stores and reads CRM contacts in the SQLite table business_contacts through Room, converting
 * each 38-column row to and from BusinessContactEntity. Writes use one of three reusable entity
 * adapters (insert-or-replace, delete and update, all keyed on phone) or a short UPDATE or DELETE
 * written out in full. Each write runs on a writer connection inside a transaction opened by
 * performSuspending. Reads either suspend and return once, or come back as Flows from createFlow,
 * which re-run their SELECT whenever business_contacts changes, so every write here makes open
 * lists re-emit. Deletion has two stages: moveToRecycleBin sets isDeleted and stamps deletedAt,
 * the active queries hide those rows, and getRecycledBusinessContacts lists them. A recycled row
 * then leaves that state through restoreFromRecycleBin, purgeExpiredRecycledItems or a hard
 * delete.
 */
package com.example.data.dao

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import com.example.data.model.BusinessContactEntity
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "REDUNDANT_PROJECTION", "RemoveRedundantQualifierName")
public class BusinessCrmDao_Impl(
  __db: RoomDatabase,
) : BusinessCrmDao {
  /**
   * The database every method runs against. It supplies connections, transactions and the table
   * invalidation that drives the Flow queries. It is assigned once in init and never replaced.
   */
  private val __db: RoomDatabase

  /**
   * Reused by every insertOrUpdate call. It holds the INSERT OR REPLACE text and the binder that
   * writes all 38 columns of an entity.
   */
  private val __insertAdapterOfBusinessContactEntity: EntityInsertAdapter<BusinessContactEntity>

  /**
   * Reused by delete. It removes the row whose phone matches the entity and ignores every other
   * field of that entity.
   */
  private val __deleteAdapterOfBusinessContactEntity: EntityDeleteOrUpdateAdapter<BusinessContactEntity>

  /**
   * Reused by update. It rewrites every column of the row whose phone matches the entity.
   */
  private val __updateAdapterOfBusinessContactEntity: EntityDeleteOrUpdateAdapter<BusinessContactEntity>
  /**
   * Assigns the database first and then builds the adapters. The adapters only hold SQL text and
   * binding logic; they receive a connection later, when a method passes one in.
   */
  init {
    this.__db = __db
    // Insert adapter. createQuery supplies the statement, and bind fills its 38 placeholders from
    // the entity in exactly the order the column list names them.
    this.__insertAdapterOfBusinessContactEntity = object : EntityInsertAdapter<BusinessContactEntity>() {
      // OR REPLACE means that if a row with the same phone (the key the delete and update adapters
      // match on) already exists, SQLite deletes it and inserts the new row, so every column takes
      // the entity's value. For example, writing an entity with isDeleted false over a recycled
      // row brings that contact back out of the recycle bin. The number of question marks must
      // stay equal to the number of columns, 38 here.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `business_contacts` (`phone`,`name`,`company`,`role`,`email`,`isLead`,`isBusinessContact`,`leadStatus`,`leadValue`,`tags`,`notes`,`whatsappInboxCode`,`lastContactedTimestamp`,`createdAt`,`dealTitle`,`quotationNumber`,`quotationAmount`,`quotationNotes`,`quotationSentTimestamp`,`closedDealAmount`,`advancePaidAmount`,`dealClosedTimestamp`,`projectScope`,`deliveryDeadline`,`deliveryDocketNo`,`deliveryNotes`,`deliveredTimestamp`,`deliveryStatus`,`isAmcClient`,`amcStartDate`,`amcRenewalDate`,`amcAnnualFee`,`amcServiceTerms`,`amcStatus`,`amcNotes`,`isDeleted`,`deletedAt`,`crmUniqueId`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Placeholder positions are 1-based and tied to the column order in createQuery. Adding,
      // removing or reordering a column means renumbering every later bind call, both here and in
      // the update binder; otherwise values land in the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: BusinessContactEntity) {
        // Position 1 is phone, the value REPLACE compares against existing rows to decide whether
        // an old row is removed first.
        statement.bindText(1, entity.phone)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.company)
        statement.bindText(4, entity.role)
        statement.bindText(5, entity.email)
        // SQLite has no boolean type, so flags are stored as integers: true becomes 1 and false
        // becomes 0. The queries below compare against these same integers, for example isLead = 1
        // and isDeleted = 0.
        val _tmp: Int = if (entity.isLead) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isBusinessContact) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindText(8, entity.leadStatus)
        // Amounts and values are bound as SQLite REAL, which is a 64-bit double. They come back
        // through getDouble with the same binary floating-point representation.
        statement.bindDouble(9, entity.leadValue)
        statement.bindText(10, entity.tags)
        statement.bindText(11, entity.notes)
        statement.bindText(12, entity.whatsappInboxCode)
        // Timestamps are bound as raw Long values with no unit applied here. The recycle-bin and
        // ordering queries only compare them with other Longs, so all callers must use one
        // consistent unit.
        statement.bindLong(13, entity.lastContactedTimestamp)
        statement.bindLong(14, entity.createdAt)
        statement.bindText(15, entity.dealTitle)
        statement.bindText(16, entity.quotationNumber)
        statement.bindDouble(17, entity.quotationAmount)
        statement.bindText(18, entity.quotationNotes)
        statement.bindLong(19, entity.quotationSentTimestamp)
        statement.bindDouble(20, entity.closedDealAmount)
        statement.bindDouble(21, entity.advancePaidAmount)
        statement.bindLong(22, entity.dealClosedTimestamp)
        statement.bindText(23, entity.projectScope)
        statement.bindText(24, entity.deliveryDeadline)
        statement.bindText(25, entity.deliveryDocketNo)
        statement.bindText(26, entity.deliveryNotes)
        statement.bindLong(27, entity.deliveredTimestamp)
        statement.bindText(28, entity.deliveryStatus)
        val _tmp_2: Int = if (entity.isAmcClient) 1 else 0
        statement.bindLong(29, _tmp_2.toLong())
        statement.bindText(30, entity.amcStartDate)
        statement.bindText(31, entity.amcRenewalDate)
        statement.bindDouble(32, entity.amcAnnualFee)
        statement.bindText(33, entity.amcServiceTerms)
        statement.bindText(34, entity.amcStatus)
        statement.bindText(35, entity.amcNotes)
        // isDeleted and deletedAt come straight from the entity. Saving a contact through this
        // insert can therefore move its row into or out of the recycle bin.
        val _tmp_3: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(36, _tmp_3.toLong())
        statement.bindLong(37, entity.deletedAt)
        // crmUniqueId is the last column, so position 38 is the final placeholder of the insert.
        statement.bindText(38, entity.crmUniqueId)
      }
    }
    // Delete adapter. This is a hard DELETE, unlike moveToRecycleBin, so the removed row cannot be
    // restored afterwards.
    this.__deleteAdapterOfBusinessContactEntity = object : EntityDeleteOrUpdateAdapter<BusinessContactEntity>() {
      protected override fun createQuery(): String = "DELETE FROM `business_contacts` WHERE `phone` = ?"

      // Only the phone is bound. An entity with stale values in its other fields still deletes the
      // stored row. An entity whose phone matches no row deletes nothing and raises no error.
      protected override fun bind(statement: SQLiteStatement, entity: BusinessContactEntity) {
        statement.bindText(1, entity.phone)
      }
    }
    // Update adapter. Its bind fills 39 placeholders: the 38 SET values followed by the WHERE key.
    this.__updateAdapterOfBusinessContactEntity = object : EntityDeleteOrUpdateAdapter<BusinessContactEntity>() {
      // OR ABORT means a constraint violation aborts this statement, undoes its partial changes
      // and throws out of update, rather than replacing or skipping rows. Unlike the insert, this
      // statement never creates a row: a phone that matches nothing leaves the table as it was.
      protected override fun createQuery(): String = "UPDATE OR ABORT `business_contacts` SET `phone` = ?,`name` = ?,`company` = ?,`role` = ?,`email` = ?,`isLead` = ?,`isBusinessContact` = ?,`leadStatus` = ?,`leadValue` = ?,`tags` = ?,`notes` = ?,`whatsappInboxCode` = ?,`lastContactedTimestamp` = ?,`createdAt` = ?,`dealTitle` = ?,`quotationNumber` = ?,`quotationAmount` = ?,`quotationNotes` = ?,`quotationSentTimestamp` = ?,`closedDealAmount` = ?,`advancePaidAmount` = ?,`dealClosedTimestamp` = ?,`projectScope` = ?,`deliveryDeadline` = ?,`deliveryDocketNo` = ?,`deliveryNotes` = ?,`deliveredTimestamp` = ?,`deliveryStatus` = ?,`isAmcClient` = ?,`amcStartDate` = ?,`amcRenewalDate` = ?,`amcAnnualFee` = ?,`amcServiceTerms` = ?,`amcStatus` = ?,`amcNotes` = ?,`isDeleted` = ?,`deletedAt` = ?,`crmUniqueId` = ? WHERE `phone` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: BusinessContactEntity) {
        // Positions 1 to 38 mirror the insert binder exactly. Keep the two binders in step
        // whenever the entity's columns change.
        statement.bindText(1, entity.phone)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.company)
        statement.bindText(4, entity.role)
        statement.bindText(5, entity.email)
        val _tmp: Int = if (entity.isLead) 1 else 0
        statement.bindLong(6, _tmp.toLong())
        val _tmp_1: Int = if (entity.isBusinessContact) 1 else 0
        statement.bindLong(7, _tmp_1.toLong())
        statement.bindText(8, entity.leadStatus)
        statement.bindDouble(9, entity.leadValue)
        statement.bindText(10, entity.tags)
        statement.bindText(11, entity.notes)
        statement.bindText(12, entity.whatsappInboxCode)
        statement.bindLong(13, entity.lastContactedTimestamp)
        statement.bindLong(14, entity.createdAt)
        statement.bindText(15, entity.dealTitle)
        statement.bindText(16, entity.quotationNumber)
        statement.bindDouble(17, entity.quotationAmount)
        statement.bindText(18, entity.quotationNotes)
        statement.bindLong(19, entity.quotationSentTimestamp)
        statement.bindDouble(20, entity.closedDealAmount)
        statement.bindDouble(21, entity.advancePaidAmount)
        statement.bindLong(22, entity.dealClosedTimestamp)
        statement.bindText(23, entity.projectScope)
        statement.bindText(24, entity.deliveryDeadline)
        statement.bindText(25, entity.deliveryDocketNo)
        statement.bindText(26, entity.deliveryNotes)
        statement.bindLong(27, entity.deliveredTimestamp)
        statement.bindText(28, entity.deliveryStatus)
        val _tmp_2: Int = if (entity.isAmcClient) 1 else 0
        statement.bindLong(29, _tmp_2.toLong())
        statement.bindText(30, entity.amcStartDate)
        statement.bindText(31, entity.amcRenewalDate)
        statement.bindDouble(32, entity.amcAnnualFee)
        statement.bindText(33, entity.amcServiceTerms)
        statement.bindText(34, entity.amcStatus)
        statement.bindText(35, entity.amcNotes)
        val _tmp_3: Int = if (entity.isDeleted) 1 else 0
        statement.bindLong(36, _tmp_3.toLong())
        statement.bindLong(37, entity.deletedAt)
        statement.bindText(38, entity.crmUniqueId)
        // Position 39 is the WHERE key, bound from the same entity.phone as the SET value at
        // position 1. This update therefore cannot change a contact's phone: if the entity's phone
        // differs from the stored one, no row matches and nothing is written.
        statement.bindText(39, entity.phone)
      }
    }
  }

  /**
   * Saves a contact whether or not it already exists. The adapter's INSERT OR REPLACE runs on a
   * writer connection (isReadOnly false) inside a transaction (inTransaction true), so a thrown
   * error leaves the table as it was.
   */
  public override suspend fun insertOrUpdate(contact: BusinessContactEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfBusinessContactEntity.insertAndReturnId(_connection, contact)
    _result
  }

  /**
   * Hard-deletes the row keyed by contact.phone inside a write transaction. It returns Unit, so
   * the caller cannot tell whether a row was actually removed.
   */
  public override suspend fun delete(contact: BusinessContactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __deleteAdapterOfBusinessContactEntity.handle(_connection, contact)
  }

  /**
   * Rewrites every column of the stored row with the same phone inside a write transaction. If no
   * such row exists, the call completes without inserting anything.
   */
  public override suspend fun update(contact: BusinessContactEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfBusinessContactEntity.handle(_connection, contact)
  }

  /**
   * Live list of every contact not in the recycle bin, most recently contacted first. The query
   * runs when the Flow is collected and again after each write to business_contacts through this
   * database, and each run emits a freshly built list.
   */
  public override fun getAllBusinessContactsRaw(): Flow<List<BusinessContactEntity>> {
    // isDeleted = 0 hides recycled rows. ORDER BY lastContactedTimestamp DESC puts the largest
    // timestamp first, so updateLastContacted can move a contact to the top. Rows with equal
    // timestamps have no defined relative order.
    val _sql: String = "SELECT * FROM business_contacts WHERE isDeleted = 0 ORDER BY lastContactedTimestamp DESC"
    // false means the query does not run inside a transaction. The table array names
    // business_contacts as the one table whose invalidation re-triggers the query.
    return createFlow(__db, false, arrayOf("business_contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name on every run instead of being assumed, so the
        // reads below stay correct whatever column order SELECT * produces. A column absent from
        // the result throws here, before any row is read.
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfIsLead: Int = getColumnIndexOrThrow(_stmt, "isLead")
        val _columnIndexOfIsBusinessContact: Int = getColumnIndexOrThrow(_stmt, "isBusinessContact")
        val _columnIndexOfLeadStatus: Int = getColumnIndexOrThrow(_stmt, "leadStatus")
        val _columnIndexOfLeadValue: Int = getColumnIndexOrThrow(_stmt, "leadValue")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfWhatsappInboxCode: Int = getColumnIndexOrThrow(_stmt, "whatsappInboxCode")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDealTitle: Int = getColumnIndexOrThrow(_stmt, "dealTitle")
        val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
        val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
        val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
        val _columnIndexOfQuotationSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "quotationSentTimestamp")
        val _columnIndexOfClosedDealAmount: Int = getColumnIndexOrThrow(_stmt, "closedDealAmount")
        val _columnIndexOfAdvancePaidAmount: Int = getColumnIndexOrThrow(_stmt, "advancePaidAmount")
        val _columnIndexOfDealClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "dealClosedTimestamp")
        val _columnIndexOfProjectScope: Int = getColumnIndexOrThrow(_stmt, "projectScope")
        val _columnIndexOfDeliveryDeadline: Int = getColumnIndexOrThrow(_stmt, "deliveryDeadline")
        val _columnIndexOfDeliveryDocketNo: Int = getColumnIndexOrThrow(_stmt, "deliveryDocketNo")
        val _columnIndexOfDeliveryNotes: Int = getColumnIndexOrThrow(_stmt, "deliveryNotes")
        val _columnIndexOfDeliveredTimestamp: Int = getColumnIndexOrThrow(_stmt, "deliveredTimestamp")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsAmcClient: Int = getColumnIndexOrThrow(_stmt, "isAmcClient")
        val _columnIndexOfAmcStartDate: Int = getColumnIndexOrThrow(_stmt, "amcStartDate")
        val _columnIndexOfAmcRenewalDate: Int = getColumnIndexOrThrow(_stmt, "amcRenewalDate")
        val _columnIndexOfAmcAnnualFee: Int = getColumnIndexOrThrow(_stmt, "amcAnnualFee")
        val _columnIndexOfAmcServiceTerms: Int = getColumnIndexOrThrow(_stmt, "amcServiceTerms")
        val _columnIndexOfAmcStatus: Int = getColumnIndexOrThrow(_stmt, "amcStatus")
        val _columnIndexOfAmcNotes: Int = getColumnIndexOrThrow(_stmt, "amcNotes")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfCrmUniqueId: Int = getColumnIndexOrThrow(_stmt, "crmUniqueId")
        // An empty table, or one holding only recycled rows, produces an empty list rather than
        // null.
        val _result: MutableList<BusinessContactEntity> = mutableListOf()
        // step moves to the next result row and returns false once the rows run out, which ends
        // the loop.
        while (_stmt.step()) {
          val _item: BusinessContactEntity
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpIsLead: Boolean
          val _tmp: Int
          // Flags come back as integers, and any non-zero value counts as true. For example, 1
          // gives true and 0 gives false, matching the 1 and 0 the binders write.
          _tmp = _stmt.getLong(_columnIndexOfIsLead).toInt()
          _tmpIsLead = _tmp != 0
          val _tmpIsBusinessContact: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsBusinessContact).toInt()
          _tmpIsBusinessContact = _tmp_1 != 0
          val _tmpLeadStatus: String
          _tmpLeadStatus = _stmt.getText(_columnIndexOfLeadStatus)
          val _tmpLeadValue: Double
          _tmpLeadValue = _stmt.getDouble(_columnIndexOfLeadValue)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpWhatsappInboxCode: String
          _tmpWhatsappInboxCode = _stmt.getText(_columnIndexOfWhatsappInboxCode)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDealTitle: String
          _tmpDealTitle = _stmt.getText(_columnIndexOfDealTitle)
          val _tmpQuotationNumber: String
          _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
          val _tmpQuotationAmount: Double
          _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
          val _tmpQuotationNotes: String
          _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
          val _tmpQuotationSentTimestamp: Long
          _tmpQuotationSentTimestamp = _stmt.getLong(_columnIndexOfQuotationSentTimestamp)
          val _tmpClosedDealAmount: Double
          _tmpClosedDealAmount = _stmt.getDouble(_columnIndexOfClosedDealAmount)
          val _tmpAdvancePaidAmount: Double
          _tmpAdvancePaidAmount = _stmt.getDouble(_columnIndexOfAdvancePaidAmount)
          val _tmpDealClosedTimestamp: Long
          _tmpDealClosedTimestamp = _stmt.getLong(_columnIndexOfDealClosedTimestamp)
          val _tmpProjectScope: String
          _tmpProjectScope = _stmt.getText(_columnIndexOfProjectScope)
          val _tmpDeliveryDeadline: String
          _tmpDeliveryDeadline = _stmt.getText(_columnIndexOfDeliveryDeadline)
          val _tmpDeliveryDocketNo: String
          _tmpDeliveryDocketNo = _stmt.getText(_columnIndexOfDeliveryDocketNo)
          val _tmpDeliveryNotes: String
          _tmpDeliveryNotes = _stmt.getText(_columnIndexOfDeliveryNotes)
          val _tmpDeliveredTimestamp: Long
          _tmpDeliveredTimestamp = _stmt.getLong(_columnIndexOfDeliveredTimestamp)
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpIsAmcClient: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAmcClient).toInt()
          _tmpIsAmcClient = _tmp_2 != 0
          val _tmpAmcStartDate: String
          _tmpAmcStartDate = _stmt.getText(_columnIndexOfAmcStartDate)
          val _tmpAmcRenewalDate: String
          _tmpAmcRenewalDate = _stmt.getText(_columnIndexOfAmcRenewalDate)
          val _tmpAmcAnnualFee: Double
          _tmpAmcAnnualFee = _stmt.getDouble(_columnIndexOfAmcAnnualFee)
          val _tmpAmcServiceTerms: String
          _tmpAmcServiceTerms = _stmt.getText(_columnIndexOfAmcServiceTerms)
          val _tmpAmcStatus: String
          _tmpAmcStatus = _stmt.getText(_columnIndexOfAmcStatus)
          val _tmpAmcNotes: String
          _tmpAmcNotes = _stmt.getText(_columnIndexOfAmcNotes)
          val _tmpIsDeleted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_3 != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpCrmUniqueId: String
          _tmpCrmUniqueId = _stmt.getText(_columnIndexOfCrmUniqueId)
          // The entity is built with 38 positional arguments in the table's column order. If the
          // entity's constructor parameters are reordered, this argument order must change with
          // them, or same-typed values end up in the wrong properties.
          _item = BusinessContactEntity(_tmpPhone,_tmpName,_tmpCompany,_tmpRole,_tmpEmail,_tmpIsLead,_tmpIsBusinessContact,_tmpLeadStatus,_tmpLeadValue,_tmpTags,_tmpNotes,_tmpWhatsappInboxCode,_tmpLastContactedTimestamp,_tmpCreatedAt,_tmpDealTitle,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpQuotationSentTimestamp,_tmpClosedDealAmount,_tmpAdvancePaidAmount,_tmpDealClosedTimestamp,_tmpProjectScope,_tmpDeliveryDeadline,_tmpDeliveryDocketNo,_tmpDeliveryNotes,_tmpDeliveredTimestamp,_tmpDeliveryStatus,_tmpIsAmcClient,_tmpAmcStartDate,_tmpAmcRenewalDate,_tmpAmcAnnualFee,_tmpAmcServiceTerms,_tmpAmcStatus,_tmpAmcNotes,_tmpIsDeleted,_tmpDeletedAt,_tmpCrmUniqueId)
          _result.add(_item)
        }
        // The list is the lambda's value and becomes this run's emission on the Flow.
        _result
      } finally {
        // Closing in finally releases the prepared statement even when a column lookup or read
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * One-shot version of getAllBusinessContactsRaw with the same filter and ordering. It suspends,
   * reads once and returns a list that does not update later.
   */
  public override suspend fun getAllBusinessContactsRawList(): List<BusinessContactEntity> {
    val _sql: String = "SELECT * FROM business_contacts WHERE isDeleted = 0 ORDER BY lastContactedTimestamp DESC"
    // isReadOnly true lets the SELECT use a read connection, and inTransaction false means no
    // transaction is opened for this single query.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Same by-name lookup as the Flow version. The two mapping blocks read the same columns
        // and must change together when the table does.
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfIsLead: Int = getColumnIndexOrThrow(_stmt, "isLead")
        val _columnIndexOfIsBusinessContact: Int = getColumnIndexOrThrow(_stmt, "isBusinessContact")
        val _columnIndexOfLeadStatus: Int = getColumnIndexOrThrow(_stmt, "leadStatus")
        val _columnIndexOfLeadValue: Int = getColumnIndexOrThrow(_stmt, "leadValue")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfWhatsappInboxCode: Int = getColumnIndexOrThrow(_stmt, "whatsappInboxCode")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDealTitle: Int = getColumnIndexOrThrow(_stmt, "dealTitle")
        val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
        val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
        val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
        val _columnIndexOfQuotationSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "quotationSentTimestamp")
        val _columnIndexOfClosedDealAmount: Int = getColumnIndexOrThrow(_stmt, "closedDealAmount")
        val _columnIndexOfAdvancePaidAmount: Int = getColumnIndexOrThrow(_stmt, "advancePaidAmount")
        val _columnIndexOfDealClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "dealClosedTimestamp")
        val _columnIndexOfProjectScope: Int = getColumnIndexOrThrow(_stmt, "projectScope")
        val _columnIndexOfDeliveryDeadline: Int = getColumnIndexOrThrow(_stmt, "deliveryDeadline")
        val _columnIndexOfDeliveryDocketNo: Int = getColumnIndexOrThrow(_stmt, "deliveryDocketNo")
        val _columnIndexOfDeliveryNotes: Int = getColumnIndexOrThrow(_stmt, "deliveryNotes")
        val _columnIndexOfDeliveredTimestamp: Int = getColumnIndexOrThrow(_stmt, "deliveredTimestamp")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsAmcClient: Int = getColumnIndexOrThrow(_stmt, "isAmcClient")
        val _columnIndexOfAmcStartDate: Int = getColumnIndexOrThrow(_stmt, "amcStartDate")
        val _columnIndexOfAmcRenewalDate: Int = getColumnIndexOrThrow(_stmt, "amcRenewalDate")
        val _columnIndexOfAmcAnnualFee: Int = getColumnIndexOrThrow(_stmt, "amcAnnualFee")
        val _columnIndexOfAmcServiceTerms: Int = getColumnIndexOrThrow(_stmt, "amcServiceTerms")
        val _columnIndexOfAmcStatus: Int = getColumnIndexOrThrow(_stmt, "amcStatus")
        val _columnIndexOfAmcNotes: Int = getColumnIndexOrThrow(_stmt, "amcNotes")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfCrmUniqueId: Int = getColumnIndexOrThrow(_stmt, "crmUniqueId")
        val _result: MutableList<BusinessContactEntity> = mutableListOf()
        // Each row becomes one entity appended in result order, so the returned list keeps the
        // query's newest-first order.
        while (_stmt.step()) {
          val _item: BusinessContactEntity
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpIsLead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLead).toInt()
          _tmpIsLead = _tmp != 0
          val _tmpIsBusinessContact: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsBusinessContact).toInt()
          _tmpIsBusinessContact = _tmp_1 != 0
          val _tmpLeadStatus: String
          _tmpLeadStatus = _stmt.getText(_columnIndexOfLeadStatus)
          val _tmpLeadValue: Double
          _tmpLeadValue = _stmt.getDouble(_columnIndexOfLeadValue)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpWhatsappInboxCode: String
          _tmpWhatsappInboxCode = _stmt.getText(_columnIndexOfWhatsappInboxCode)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDealTitle: String
          _tmpDealTitle = _stmt.getText(_columnIndexOfDealTitle)
          val _tmpQuotationNumber: String
          _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
          val _tmpQuotationAmount: Double
          _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
          val _tmpQuotationNotes: String
          _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
          val _tmpQuotationSentTimestamp: Long
          _tmpQuotationSentTimestamp = _stmt.getLong(_columnIndexOfQuotationSentTimestamp)
          val _tmpClosedDealAmount: Double
          _tmpClosedDealAmount = _stmt.getDouble(_columnIndexOfClosedDealAmount)
          val _tmpAdvancePaidAmount: Double
          _tmpAdvancePaidAmount = _stmt.getDouble(_columnIndexOfAdvancePaidAmount)
          val _tmpDealClosedTimestamp: Long
          _tmpDealClosedTimestamp = _stmt.getLong(_columnIndexOfDealClosedTimestamp)
          val _tmpProjectScope: String
          _tmpProjectScope = _stmt.getText(_columnIndexOfProjectScope)
          val _tmpDeliveryDeadline: String
          _tmpDeliveryDeadline = _stmt.getText(_columnIndexOfDeliveryDeadline)
          val _tmpDeliveryDocketNo: String
          _tmpDeliveryDocketNo = _stmt.getText(_columnIndexOfDeliveryDocketNo)
          val _tmpDeliveryNotes: String
          _tmpDeliveryNotes = _stmt.getText(_columnIndexOfDeliveryNotes)
          val _tmpDeliveredTimestamp: Long
          _tmpDeliveredTimestamp = _stmt.getLong(_columnIndexOfDeliveredTimestamp)
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpIsAmcClient: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAmcClient).toInt()
          _tmpIsAmcClient = _tmp_2 != 0
          val _tmpAmcStartDate: String
          _tmpAmcStartDate = _stmt.getText(_columnIndexOfAmcStartDate)
          val _tmpAmcRenewalDate: String
          _tmpAmcRenewalDate = _stmt.getText(_columnIndexOfAmcRenewalDate)
          val _tmpAmcAnnualFee: Double
          _tmpAmcAnnualFee = _stmt.getDouble(_columnIndexOfAmcAnnualFee)
          val _tmpAmcServiceTerms: String
          _tmpAmcServiceTerms = _stmt.getText(_columnIndexOfAmcServiceTerms)
          val _tmpAmcStatus: String
          _tmpAmcStatus = _stmt.getText(_columnIndexOfAmcStatus)
          val _tmpAmcNotes: String
          _tmpAmcNotes = _stmt.getText(_columnIndexOfAmcNotes)
          val _tmpIsDeleted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_3 != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpCrmUniqueId: String
          _tmpCrmUniqueId = _stmt.getText(_columnIndexOfCrmUniqueId)
          _item = BusinessContactEntity(_tmpPhone,_tmpName,_tmpCompany,_tmpRole,_tmpEmail,_tmpIsLead,_tmpIsBusinessContact,_tmpLeadStatus,_tmpLeadValue,_tmpTags,_tmpNotes,_tmpWhatsappInboxCode,_tmpLastContactedTimestamp,_tmpCreatedAt,_tmpDealTitle,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpQuotationSentTimestamp,_tmpClosedDealAmount,_tmpAdvancePaidAmount,_tmpDealClosedTimestamp,_tmpProjectScope,_tmpDeliveryDeadline,_tmpDeliveryDocketNo,_tmpDeliveryNotes,_tmpDeliveredTimestamp,_tmpDeliveryStatus,_tmpIsAmcClient,_tmpAmcStartDate,_tmpAmcRenewalDate,_tmpAmcAnnualFee,_tmpAmcServiceTerms,_tmpAmcStatus,_tmpAmcNotes,_tmpIsDeleted,_tmpDeletedAt,_tmpCrmUniqueId)
          _result.add(_item)
        }
        _result
      } finally {
        // The statement is closed before the list leaves the block, so the returned list holds
        // plain values and no open database resources.
        _stmt.close()
      }
    }
  }

  /**
   * Runs the interface's own default replaceBusinessContact inside one database transaction. Every
   * DAO call that body makes therefore commits together, or rolls back together if anything
   * throws. oldVariants and contact are passed through unchanged.
   */
  public override suspend fun replaceBusinessContact(oldVariants: Collection<String>,
      contact: BusinessContactEntity): Long = performInTransactionSuspending(__db) {
    // super@BusinessCrmDao_Impl selects the BusinessCrmDao default body; calling
    // replaceBusinessContact without it would recurse into this override. The Long that body
    // returns is returned as is.
    super@BusinessCrmDao_Impl.replaceBusinessContact(oldVariants, contact)
  }

  /**
   * Live list of contacts flagged as leads and not recycled, most recently contacted first.
   * Invalidation works per table, so this query also re-runs after writes that touch no lead.
   */
  public override fun getAllLeadsRaw(): Flow<List<BusinessContactEntity>> {
    // isLead = 1 matches the integer the binders store for true, and isDeleted = 0 keeps recycled
    // leads out. A lead therefore drops off this list when it is recycled and comes back when it
    // is restored.
    val _sql: String = "SELECT * FROM business_contacts WHERE isLead = 1 AND isDeleted = 0 ORDER BY lastContactedTimestamp DESC"
    // Filtering happens in SQL, so only matching rows are read and built into entities on each
    // run.
    return createFlow(__db, false, arrayOf("business_contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfIsLead: Int = getColumnIndexOrThrow(_stmt, "isLead")
        val _columnIndexOfIsBusinessContact: Int = getColumnIndexOrThrow(_stmt, "isBusinessContact")
        val _columnIndexOfLeadStatus: Int = getColumnIndexOrThrow(_stmt, "leadStatus")
        val _columnIndexOfLeadValue: Int = getColumnIndexOrThrow(_stmt, "leadValue")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfWhatsappInboxCode: Int = getColumnIndexOrThrow(_stmt, "whatsappInboxCode")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDealTitle: Int = getColumnIndexOrThrow(_stmt, "dealTitle")
        val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
        val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
        val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
        val _columnIndexOfQuotationSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "quotationSentTimestamp")
        val _columnIndexOfClosedDealAmount: Int = getColumnIndexOrThrow(_stmt, "closedDealAmount")
        val _columnIndexOfAdvancePaidAmount: Int = getColumnIndexOrThrow(_stmt, "advancePaidAmount")
        val _columnIndexOfDealClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "dealClosedTimestamp")
        val _columnIndexOfProjectScope: Int = getColumnIndexOrThrow(_stmt, "projectScope")
        val _columnIndexOfDeliveryDeadline: Int = getColumnIndexOrThrow(_stmt, "deliveryDeadline")
        val _columnIndexOfDeliveryDocketNo: Int = getColumnIndexOrThrow(_stmt, "deliveryDocketNo")
        val _columnIndexOfDeliveryNotes: Int = getColumnIndexOrThrow(_stmt, "deliveryNotes")
        val _columnIndexOfDeliveredTimestamp: Int = getColumnIndexOrThrow(_stmt, "deliveredTimestamp")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsAmcClient: Int = getColumnIndexOrThrow(_stmt, "isAmcClient")
        val _columnIndexOfAmcStartDate: Int = getColumnIndexOrThrow(_stmt, "amcStartDate")
        val _columnIndexOfAmcRenewalDate: Int = getColumnIndexOrThrow(_stmt, "amcRenewalDate")
        val _columnIndexOfAmcAnnualFee: Int = getColumnIndexOrThrow(_stmt, "amcAnnualFee")
        val _columnIndexOfAmcServiceTerms: Int = getColumnIndexOrThrow(_stmt, "amcServiceTerms")
        val _columnIndexOfAmcStatus: Int = getColumnIndexOrThrow(_stmt, "amcStatus")
        val _columnIndexOfAmcNotes: Int = getColumnIndexOrThrow(_stmt, "amcNotes")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfCrmUniqueId: Int = getColumnIndexOrThrow(_stmt, "crmUniqueId")
        // A table with no active leads produces an empty list.
        val _result: MutableList<BusinessContactEntity> = mutableListOf()
        // Rows here differ from the other list queries only by the WHERE clause, so every item has
        // isLead true and isDeleted false.
        while (_stmt.step()) {
          val _item: BusinessContactEntity
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpIsLead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLead).toInt()
          _tmpIsLead = _tmp != 0
          val _tmpIsBusinessContact: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsBusinessContact).toInt()
          _tmpIsBusinessContact = _tmp_1 != 0
          val _tmpLeadStatus: String
          _tmpLeadStatus = _stmt.getText(_columnIndexOfLeadStatus)
          val _tmpLeadValue: Double
          _tmpLeadValue = _stmt.getDouble(_columnIndexOfLeadValue)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpWhatsappInboxCode: String
          _tmpWhatsappInboxCode = _stmt.getText(_columnIndexOfWhatsappInboxCode)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDealTitle: String
          _tmpDealTitle = _stmt.getText(_columnIndexOfDealTitle)
          val _tmpQuotationNumber: String
          _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
          val _tmpQuotationAmount: Double
          _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
          val _tmpQuotationNotes: String
          _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
          val _tmpQuotationSentTimestamp: Long
          _tmpQuotationSentTimestamp = _stmt.getLong(_columnIndexOfQuotationSentTimestamp)
          val _tmpClosedDealAmount: Double
          _tmpClosedDealAmount = _stmt.getDouble(_columnIndexOfClosedDealAmount)
          val _tmpAdvancePaidAmount: Double
          _tmpAdvancePaidAmount = _stmt.getDouble(_columnIndexOfAdvancePaidAmount)
          val _tmpDealClosedTimestamp: Long
          _tmpDealClosedTimestamp = _stmt.getLong(_columnIndexOfDealClosedTimestamp)
          val _tmpProjectScope: String
          _tmpProjectScope = _stmt.getText(_columnIndexOfProjectScope)
          val _tmpDeliveryDeadline: String
          _tmpDeliveryDeadline = _stmt.getText(_columnIndexOfDeliveryDeadline)
          val _tmpDeliveryDocketNo: String
          _tmpDeliveryDocketNo = _stmt.getText(_columnIndexOfDeliveryDocketNo)
          val _tmpDeliveryNotes: String
          _tmpDeliveryNotes = _stmt.getText(_columnIndexOfDeliveryNotes)
          val _tmpDeliveredTimestamp: Long
          _tmpDeliveredTimestamp = _stmt.getLong(_columnIndexOfDeliveredTimestamp)
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpIsAmcClient: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAmcClient).toInt()
          _tmpIsAmcClient = _tmp_2 != 0
          val _tmpAmcStartDate: String
          _tmpAmcStartDate = _stmt.getText(_columnIndexOfAmcStartDate)
          val _tmpAmcRenewalDate: String
          _tmpAmcRenewalDate = _stmt.getText(_columnIndexOfAmcRenewalDate)
          val _tmpAmcAnnualFee: Double
          _tmpAmcAnnualFee = _stmt.getDouble(_columnIndexOfAmcAnnualFee)
          val _tmpAmcServiceTerms: String
          _tmpAmcServiceTerms = _stmt.getText(_columnIndexOfAmcServiceTerms)
          val _tmpAmcStatus: String
          _tmpAmcStatus = _stmt.getText(_columnIndexOfAmcStatus)
          val _tmpAmcNotes: String
          _tmpAmcNotes = _stmt.getText(_columnIndexOfAmcNotes)
          val _tmpIsDeleted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_3 != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpCrmUniqueId: String
          _tmpCrmUniqueId = _stmt.getText(_columnIndexOfCrmUniqueId)
          // The entity keeps whatever leadStatus is stored; this query does not filter on it.
          _item = BusinessContactEntity(_tmpPhone,_tmpName,_tmpCompany,_tmpRole,_tmpEmail,_tmpIsLead,_tmpIsBusinessContact,_tmpLeadStatus,_tmpLeadValue,_tmpTags,_tmpNotes,_tmpWhatsappInboxCode,_tmpLastContactedTimestamp,_tmpCreatedAt,_tmpDealTitle,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpQuotationSentTimestamp,_tmpClosedDealAmount,_tmpAdvancePaidAmount,_tmpDealClosedTimestamp,_tmpProjectScope,_tmpDeliveryDeadline,_tmpDeliveryDocketNo,_tmpDeliveryNotes,_tmpDeliveredTimestamp,_tmpDeliveryStatus,_tmpIsAmcClient,_tmpAmcStartDate,_tmpAmcRenewalDate,_tmpAmcAnnualFee,_tmpAmcServiceTerms,_tmpAmcStatus,_tmpAmcNotes,_tmpIsDeleted,_tmpDeletedAt,_tmpCrmUniqueId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live list of the recycle bin: rows with isDeleted set, most recently recycled first.
   */
  public override fun getRecycledBusinessContacts(): Flow<List<BusinessContactEntity>> {
    // ORDER BY deletedAt DESC sorts by the time given to moveToRecycleBin, so the contact recycled
    // last appears first. Rows that an INSERT OR REPLACE wrote with isDeleted true also appear
    // here, ordered by whatever deletedAt the entity carried.
    val _sql: String = "SELECT * FROM business_contacts WHERE isDeleted = 1 ORDER BY deletedAt DESC"
    // This re-runs after any write to business_contacts, including edits to active contacts,
    // because change tracking works at table level.
    return createFlow(__db, false, arrayOf("business_contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfIsLead: Int = getColumnIndexOrThrow(_stmt, "isLead")
        val _columnIndexOfIsBusinessContact: Int = getColumnIndexOrThrow(_stmt, "isBusinessContact")
        val _columnIndexOfLeadStatus: Int = getColumnIndexOrThrow(_stmt, "leadStatus")
        val _columnIndexOfLeadValue: Int = getColumnIndexOrThrow(_stmt, "leadValue")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfWhatsappInboxCode: Int = getColumnIndexOrThrow(_stmt, "whatsappInboxCode")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDealTitle: Int = getColumnIndexOrThrow(_stmt, "dealTitle")
        val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
        val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
        val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
        val _columnIndexOfQuotationSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "quotationSentTimestamp")
        val _columnIndexOfClosedDealAmount: Int = getColumnIndexOrThrow(_stmt, "closedDealAmount")
        val _columnIndexOfAdvancePaidAmount: Int = getColumnIndexOrThrow(_stmt, "advancePaidAmount")
        val _columnIndexOfDealClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "dealClosedTimestamp")
        val _columnIndexOfProjectScope: Int = getColumnIndexOrThrow(_stmt, "projectScope")
        val _columnIndexOfDeliveryDeadline: Int = getColumnIndexOrThrow(_stmt, "deliveryDeadline")
        val _columnIndexOfDeliveryDocketNo: Int = getColumnIndexOrThrow(_stmt, "deliveryDocketNo")
        val _columnIndexOfDeliveryNotes: Int = getColumnIndexOrThrow(_stmt, "deliveryNotes")
        val _columnIndexOfDeliveredTimestamp: Int = getColumnIndexOrThrow(_stmt, "deliveredTimestamp")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsAmcClient: Int = getColumnIndexOrThrow(_stmt, "isAmcClient")
        val _columnIndexOfAmcStartDate: Int = getColumnIndexOrThrow(_stmt, "amcStartDate")
        val _columnIndexOfAmcRenewalDate: Int = getColumnIndexOrThrow(_stmt, "amcRenewalDate")
        val _columnIndexOfAmcAnnualFee: Int = getColumnIndexOrThrow(_stmt, "amcAnnualFee")
        val _columnIndexOfAmcServiceTerms: Int = getColumnIndexOrThrow(_stmt, "amcServiceTerms")
        val _columnIndexOfAmcStatus: Int = getColumnIndexOrThrow(_stmt, "amcStatus")
        val _columnIndexOfAmcNotes: Int = getColumnIndexOrThrow(_stmt, "amcNotes")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfCrmUniqueId: Int = getColumnIndexOrThrow(_stmt, "crmUniqueId")
        // An empty recycle bin produces an empty list.
        val _result: MutableList<BusinessContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BusinessContactEntity
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpIsLead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLead).toInt()
          _tmpIsLead = _tmp != 0
          val _tmpIsBusinessContact: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsBusinessContact).toInt()
          _tmpIsBusinessContact = _tmp_1 != 0
          val _tmpLeadStatus: String
          _tmpLeadStatus = _stmt.getText(_columnIndexOfLeadStatus)
          val _tmpLeadValue: Double
          _tmpLeadValue = _stmt.getDouble(_columnIndexOfLeadValue)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpWhatsappInboxCode: String
          _tmpWhatsappInboxCode = _stmt.getText(_columnIndexOfWhatsappInboxCode)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDealTitle: String
          _tmpDealTitle = _stmt.getText(_columnIndexOfDealTitle)
          val _tmpQuotationNumber: String
          _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
          val _tmpQuotationAmount: Double
          _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
          val _tmpQuotationNotes: String
          _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
          val _tmpQuotationSentTimestamp: Long
          _tmpQuotationSentTimestamp = _stmt.getLong(_columnIndexOfQuotationSentTimestamp)
          val _tmpClosedDealAmount: Double
          _tmpClosedDealAmount = _stmt.getDouble(_columnIndexOfClosedDealAmount)
          val _tmpAdvancePaidAmount: Double
          _tmpAdvancePaidAmount = _stmt.getDouble(_columnIndexOfAdvancePaidAmount)
          val _tmpDealClosedTimestamp: Long
          _tmpDealClosedTimestamp = _stmt.getLong(_columnIndexOfDealClosedTimestamp)
          val _tmpProjectScope: String
          _tmpProjectScope = _stmt.getText(_columnIndexOfProjectScope)
          val _tmpDeliveryDeadline: String
          _tmpDeliveryDeadline = _stmt.getText(_columnIndexOfDeliveryDeadline)
          val _tmpDeliveryDocketNo: String
          _tmpDeliveryDocketNo = _stmt.getText(_columnIndexOfDeliveryDocketNo)
          val _tmpDeliveryNotes: String
          _tmpDeliveryNotes = _stmt.getText(_columnIndexOfDeliveryNotes)
          val _tmpDeliveredTimestamp: Long
          _tmpDeliveredTimestamp = _stmt.getLong(_columnIndexOfDeliveredTimestamp)
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpIsAmcClient: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAmcClient).toInt()
          _tmpIsAmcClient = _tmp_2 != 0
          val _tmpAmcStartDate: String
          _tmpAmcStartDate = _stmt.getText(_columnIndexOfAmcStartDate)
          val _tmpAmcRenewalDate: String
          _tmpAmcRenewalDate = _stmt.getText(_columnIndexOfAmcRenewalDate)
          val _tmpAmcAnnualFee: Double
          _tmpAmcAnnualFee = _stmt.getDouble(_columnIndexOfAmcAnnualFee)
          val _tmpAmcServiceTerms: String
          _tmpAmcServiceTerms = _stmt.getText(_columnIndexOfAmcServiceTerms)
          val _tmpAmcStatus: String
          _tmpAmcStatus = _stmt.getText(_columnIndexOfAmcStatus)
          val _tmpAmcNotes: String
          _tmpAmcNotes = _stmt.getText(_columnIndexOfAmcNotes)
          val _tmpIsDeleted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          // Every row here passed isDeleted = 1, so this flag reads true for all items in this
          // list.
          _tmpIsDeleted = _tmp_3 != 0
          val _tmpDeletedAt: Long
          // deletedAt is the value purgeExpiredRecycledItems compares against its olderThan
          // argument.
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpCrmUniqueId: String
          _tmpCrmUniqueId = _stmt.getText(_columnIndexOfCrmUniqueId)
          _item = BusinessContactEntity(_tmpPhone,_tmpName,_tmpCompany,_tmpRole,_tmpEmail,_tmpIsLead,_tmpIsBusinessContact,_tmpLeadStatus,_tmpLeadValue,_tmpTags,_tmpNotes,_tmpWhatsappInboxCode,_tmpLastContactedTimestamp,_tmpCreatedAt,_tmpDealTitle,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpQuotationSentTimestamp,_tmpClosedDealAmount,_tmpAdvancePaidAmount,_tmpDealClosedTimestamp,_tmpProjectScope,_tmpDeliveryDeadline,_tmpDeliveryDocketNo,_tmpDeliveryNotes,_tmpDeliveredTimestamp,_tmpDeliveryStatus,_tmpIsAmcClient,_tmpAmcStartDate,_tmpAmcRenewalDate,_tmpAmcAnnualFee,_tmpAmcServiceTerms,_tmpAmcStatus,_tmpAmcNotes,_tmpIsDeleted,_tmpDeletedAt,_tmpCrmUniqueId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one active contact by phone. It returns null when no row has that phone or when the
   * only match is recycled. It reads once and does not follow later changes.
   */
  public override suspend fun getContactByPhone(phone: String): BusinessContactEntity? {
    // LIMIT 1 stops after the first match. The comparison is against the stored phone text, so the
    // same number written with a different prefix counts as a different key.
    val _sql: String = "SELECT * FROM business_contacts WHERE phone = ? AND isDeleted = 0 LIMIT 1"
    // A single SELECT, so it runs on a read connection without a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The only placeholder is bound before stepping. An unbound placeholder would be NULL in
        // SQLite and match no row.
        _stmt.bindText(_argIndex, phone)
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfIsLead: Int = getColumnIndexOrThrow(_stmt, "isLead")
        val _columnIndexOfIsBusinessContact: Int = getColumnIndexOrThrow(_stmt, "isBusinessContact")
        val _columnIndexOfLeadStatus: Int = getColumnIndexOrThrow(_stmt, "leadStatus")
        val _columnIndexOfLeadValue: Int = getColumnIndexOrThrow(_stmt, "leadValue")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfWhatsappInboxCode: Int = getColumnIndexOrThrow(_stmt, "whatsappInboxCode")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDealTitle: Int = getColumnIndexOrThrow(_stmt, "dealTitle")
        val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
        val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
        val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
        val _columnIndexOfQuotationSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "quotationSentTimestamp")
        val _columnIndexOfClosedDealAmount: Int = getColumnIndexOrThrow(_stmt, "closedDealAmount")
        val _columnIndexOfAdvancePaidAmount: Int = getColumnIndexOrThrow(_stmt, "advancePaidAmount")
        val _columnIndexOfDealClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "dealClosedTimestamp")
        val _columnIndexOfProjectScope: Int = getColumnIndexOrThrow(_stmt, "projectScope")
        val _columnIndexOfDeliveryDeadline: Int = getColumnIndexOrThrow(_stmt, "deliveryDeadline")
        val _columnIndexOfDeliveryDocketNo: Int = getColumnIndexOrThrow(_stmt, "deliveryDocketNo")
        val _columnIndexOfDeliveryNotes: Int = getColumnIndexOrThrow(_stmt, "deliveryNotes")
        val _columnIndexOfDeliveredTimestamp: Int = getColumnIndexOrThrow(_stmt, "deliveredTimestamp")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsAmcClient: Int = getColumnIndexOrThrow(_stmt, "isAmcClient")
        val _columnIndexOfAmcStartDate: Int = getColumnIndexOrThrow(_stmt, "amcStartDate")
        val _columnIndexOfAmcRenewalDate: Int = getColumnIndexOrThrow(_stmt, "amcRenewalDate")
        val _columnIndexOfAmcAnnualFee: Int = getColumnIndexOrThrow(_stmt, "amcAnnualFee")
        val _columnIndexOfAmcServiceTerms: Int = getColumnIndexOrThrow(_stmt, "amcServiceTerms")
        val _columnIndexOfAmcStatus: Int = getColumnIndexOrThrow(_stmt, "amcStatus")
        val _columnIndexOfAmcNotes: Int = getColumnIndexOrThrow(_stmt, "amcNotes")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfCrmUniqueId: Int = getColumnIndexOrThrow(_stmt, "crmUniqueId")
        // Declared without a value so each branch below must assign it exactly once: a built
        // entity when step finds a row, or null otherwise.
        val _result: BusinessContactEntity?
        if (_stmt.step()) {
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpIsLead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLead).toInt()
          _tmpIsLead = _tmp != 0
          val _tmpIsBusinessContact: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsBusinessContact).toInt()
          _tmpIsBusinessContact = _tmp_1 != 0
          val _tmpLeadStatus: String
          _tmpLeadStatus = _stmt.getText(_columnIndexOfLeadStatus)
          val _tmpLeadValue: Double
          _tmpLeadValue = _stmt.getDouble(_columnIndexOfLeadValue)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpWhatsappInboxCode: String
          _tmpWhatsappInboxCode = _stmt.getText(_columnIndexOfWhatsappInboxCode)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDealTitle: String
          _tmpDealTitle = _stmt.getText(_columnIndexOfDealTitle)
          val _tmpQuotationNumber: String
          _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
          val _tmpQuotationAmount: Double
          _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
          val _tmpQuotationNotes: String
          _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
          val _tmpQuotationSentTimestamp: Long
          _tmpQuotationSentTimestamp = _stmt.getLong(_columnIndexOfQuotationSentTimestamp)
          val _tmpClosedDealAmount: Double
          _tmpClosedDealAmount = _stmt.getDouble(_columnIndexOfClosedDealAmount)
          val _tmpAdvancePaidAmount: Double
          _tmpAdvancePaidAmount = _stmt.getDouble(_columnIndexOfAdvancePaidAmount)
          val _tmpDealClosedTimestamp: Long
          _tmpDealClosedTimestamp = _stmt.getLong(_columnIndexOfDealClosedTimestamp)
          val _tmpProjectScope: String
          _tmpProjectScope = _stmt.getText(_columnIndexOfProjectScope)
          val _tmpDeliveryDeadline: String
          _tmpDeliveryDeadline = _stmt.getText(_columnIndexOfDeliveryDeadline)
          val _tmpDeliveryDocketNo: String
          _tmpDeliveryDocketNo = _stmt.getText(_columnIndexOfDeliveryDocketNo)
          val _tmpDeliveryNotes: String
          _tmpDeliveryNotes = _stmt.getText(_columnIndexOfDeliveryNotes)
          val _tmpDeliveredTimestamp: Long
          _tmpDeliveredTimestamp = _stmt.getLong(_columnIndexOfDeliveredTimestamp)
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpIsAmcClient: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAmcClient).toInt()
          _tmpIsAmcClient = _tmp_2 != 0
          val _tmpAmcStartDate: String
          _tmpAmcStartDate = _stmt.getText(_columnIndexOfAmcStartDate)
          val _tmpAmcRenewalDate: String
          _tmpAmcRenewalDate = _stmt.getText(_columnIndexOfAmcRenewalDate)
          val _tmpAmcAnnualFee: Double
          _tmpAmcAnnualFee = _stmt.getDouble(_columnIndexOfAmcAnnualFee)
          val _tmpAmcServiceTerms: String
          _tmpAmcServiceTerms = _stmt.getText(_columnIndexOfAmcServiceTerms)
          val _tmpAmcStatus: String
          _tmpAmcStatus = _stmt.getText(_columnIndexOfAmcStatus)
          val _tmpAmcNotes: String
          _tmpAmcNotes = _stmt.getText(_columnIndexOfAmcNotes)
          val _tmpIsDeleted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_3 != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpCrmUniqueId: String
          _tmpCrmUniqueId = _stmt.getText(_columnIndexOfCrmUniqueId)
          _result = BusinessContactEntity(_tmpPhone,_tmpName,_tmpCompany,_tmpRole,_tmpEmail,_tmpIsLead,_tmpIsBusinessContact,_tmpLeadStatus,_tmpLeadValue,_tmpTags,_tmpNotes,_tmpWhatsappInboxCode,_tmpLastContactedTimestamp,_tmpCreatedAt,_tmpDealTitle,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpQuotationSentTimestamp,_tmpClosedDealAmount,_tmpAdvancePaidAmount,_tmpDealClosedTimestamp,_tmpProjectScope,_tmpDeliveryDeadline,_tmpDeliveryDocketNo,_tmpDeliveryNotes,_tmpDeliveredTimestamp,_tmpDeliveryStatus,_tmpIsAmcClient,_tmpAmcStartDate,_tmpAmcRenewalDate,_tmpAmcAnnualFee,_tmpAmcServiceTerms,_tmpAmcStatus,_tmpAmcNotes,_tmpIsDeleted,_tmpDeletedAt,_tmpCrmUniqueId)
        } else {
          // No row was found. Either the phone is unknown or the contact is recycled, and the
          // result does not say which.
          _result = null
        }
        _result
      } finally {
        // The statement closes whether the lookup found a row, found none or threw.
        _stmt.close()
      }
    }
  }

  /**
   * Live version of getContactByPhone. It emits the contact or null when collected and again after
   * every write to business_contacts. Recycling the contact makes it emit null, and restoring it
   * makes it emit the contact again.
   */
  public override fun observeContactByPhone(phone: String): Flow<BusinessContactEntity?> {
    val _sql: String = "SELECT * FROM business_contacts WHERE phone = ? AND isDeleted = 0 LIMIT 1"
    // The query re-runs after writes to any row of the table, so collectors can receive the same
    // contact again even when only another row changed.
    return createFlow(__db, false, arrayOf("business_contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The phone is fixed for this Flow. Watching another number needs a new call and a new
        // collection.
        _stmt.bindText(_argIndex, phone)
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfIsLead: Int = getColumnIndexOrThrow(_stmt, "isLead")
        val _columnIndexOfIsBusinessContact: Int = getColumnIndexOrThrow(_stmt, "isBusinessContact")
        val _columnIndexOfLeadStatus: Int = getColumnIndexOrThrow(_stmt, "leadStatus")
        val _columnIndexOfLeadValue: Int = getColumnIndexOrThrow(_stmt, "leadValue")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfWhatsappInboxCode: Int = getColumnIndexOrThrow(_stmt, "whatsappInboxCode")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDealTitle: Int = getColumnIndexOrThrow(_stmt, "dealTitle")
        val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
        val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
        val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
        val _columnIndexOfQuotationSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "quotationSentTimestamp")
        val _columnIndexOfClosedDealAmount: Int = getColumnIndexOrThrow(_stmt, "closedDealAmount")
        val _columnIndexOfAdvancePaidAmount: Int = getColumnIndexOrThrow(_stmt, "advancePaidAmount")
        val _columnIndexOfDealClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "dealClosedTimestamp")
        val _columnIndexOfProjectScope: Int = getColumnIndexOrThrow(_stmt, "projectScope")
        val _columnIndexOfDeliveryDeadline: Int = getColumnIndexOrThrow(_stmt, "deliveryDeadline")
        val _columnIndexOfDeliveryDocketNo: Int = getColumnIndexOrThrow(_stmt, "deliveryDocketNo")
        val _columnIndexOfDeliveryNotes: Int = getColumnIndexOrThrow(_stmt, "deliveryNotes")
        val _columnIndexOfDeliveredTimestamp: Int = getColumnIndexOrThrow(_stmt, "deliveredTimestamp")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsAmcClient: Int = getColumnIndexOrThrow(_stmt, "isAmcClient")
        val _columnIndexOfAmcStartDate: Int = getColumnIndexOrThrow(_stmt, "amcStartDate")
        val _columnIndexOfAmcRenewalDate: Int = getColumnIndexOrThrow(_stmt, "amcRenewalDate")
        val _columnIndexOfAmcAnnualFee: Int = getColumnIndexOrThrow(_stmt, "amcAnnualFee")
        val _columnIndexOfAmcServiceTerms: Int = getColumnIndexOrThrow(_stmt, "amcServiceTerms")
        val _columnIndexOfAmcStatus: Int = getColumnIndexOrThrow(_stmt, "amcStatus")
        val _columnIndexOfAmcNotes: Int = getColumnIndexOrThrow(_stmt, "amcNotes")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfCrmUniqueId: Int = getColumnIndexOrThrow(_stmt, "crmUniqueId")
        val _result: BusinessContactEntity?
        if (_stmt.step()) {
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpIsLead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLead).toInt()
          _tmpIsLead = _tmp != 0
          val _tmpIsBusinessContact: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsBusinessContact).toInt()
          _tmpIsBusinessContact = _tmp_1 != 0
          val _tmpLeadStatus: String
          _tmpLeadStatus = _stmt.getText(_columnIndexOfLeadStatus)
          val _tmpLeadValue: Double
          _tmpLeadValue = _stmt.getDouble(_columnIndexOfLeadValue)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpWhatsappInboxCode: String
          _tmpWhatsappInboxCode = _stmt.getText(_columnIndexOfWhatsappInboxCode)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDealTitle: String
          _tmpDealTitle = _stmt.getText(_columnIndexOfDealTitle)
          val _tmpQuotationNumber: String
          _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
          val _tmpQuotationAmount: Double
          _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
          val _tmpQuotationNotes: String
          _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
          val _tmpQuotationSentTimestamp: Long
          _tmpQuotationSentTimestamp = _stmt.getLong(_columnIndexOfQuotationSentTimestamp)
          val _tmpClosedDealAmount: Double
          _tmpClosedDealAmount = _stmt.getDouble(_columnIndexOfClosedDealAmount)
          val _tmpAdvancePaidAmount: Double
          _tmpAdvancePaidAmount = _stmt.getDouble(_columnIndexOfAdvancePaidAmount)
          val _tmpDealClosedTimestamp: Long
          _tmpDealClosedTimestamp = _stmt.getLong(_columnIndexOfDealClosedTimestamp)
          val _tmpProjectScope: String
          _tmpProjectScope = _stmt.getText(_columnIndexOfProjectScope)
          val _tmpDeliveryDeadline: String
          _tmpDeliveryDeadline = _stmt.getText(_columnIndexOfDeliveryDeadline)
          val _tmpDeliveryDocketNo: String
          _tmpDeliveryDocketNo = _stmt.getText(_columnIndexOfDeliveryDocketNo)
          val _tmpDeliveryNotes: String
          _tmpDeliveryNotes = _stmt.getText(_columnIndexOfDeliveryNotes)
          val _tmpDeliveredTimestamp: Long
          _tmpDeliveredTimestamp = _stmt.getLong(_columnIndexOfDeliveredTimestamp)
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpIsAmcClient: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAmcClient).toInt()
          _tmpIsAmcClient = _tmp_2 != 0
          val _tmpAmcStartDate: String
          _tmpAmcStartDate = _stmt.getText(_columnIndexOfAmcStartDate)
          val _tmpAmcRenewalDate: String
          _tmpAmcRenewalDate = _stmt.getText(_columnIndexOfAmcRenewalDate)
          val _tmpAmcAnnualFee: Double
          _tmpAmcAnnualFee = _stmt.getDouble(_columnIndexOfAmcAnnualFee)
          val _tmpAmcServiceTerms: String
          _tmpAmcServiceTerms = _stmt.getText(_columnIndexOfAmcServiceTerms)
          val _tmpAmcStatus: String
          _tmpAmcStatus = _stmt.getText(_columnIndexOfAmcStatus)
          val _tmpAmcNotes: String
          _tmpAmcNotes = _stmt.getText(_columnIndexOfAmcNotes)
          val _tmpIsDeleted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_3 != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpCrmUniqueId: String
          _tmpCrmUniqueId = _stmt.getText(_columnIndexOfCrmUniqueId)
          _result = BusinessContactEntity(_tmpPhone,_tmpName,_tmpCompany,_tmpRole,_tmpEmail,_tmpIsLead,_tmpIsBusinessContact,_tmpLeadStatus,_tmpLeadValue,_tmpTags,_tmpNotes,_tmpWhatsappInboxCode,_tmpLastContactedTimestamp,_tmpCreatedAt,_tmpDealTitle,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpQuotationSentTimestamp,_tmpClosedDealAmount,_tmpAdvancePaidAmount,_tmpDealClosedTimestamp,_tmpProjectScope,_tmpDeliveryDeadline,_tmpDeliveryDocketNo,_tmpDeliveryNotes,_tmpDeliveredTimestamp,_tmpDeliveryStatus,_tmpIsAmcClient,_tmpAmcStartDate,_tmpAmcRenewalDate,_tmpAmcAnnualFee,_tmpAmcServiceTerms,_tmpAmcStatus,_tmpAmcNotes,_tmpIsDeleted,_tmpDeletedAt,_tmpCrmUniqueId)
        } else {
          // Null is emitted like any other value, so collectors see the contact go from present to
          // absent.
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live list of active contacts whose tags text contains tag anywhere, most recently contacted
   * first.
   */
  public override fun getContactsByTag(tag: String): Flow<List<BusinessContactEntity>> {
    // '%' || ? || '%' builds a substring pattern, so matching works on text rather than on whole
    // tags: tag "vip" also matches a tags value of "vip-gold". SQLite LIKE ignores case for ASCII
    // letters by default, so "VIP" matches too.
    val _sql: String = "SELECT * FROM business_contacts WHERE tags LIKE '%' || ? || '%' AND isDeleted = 0 ORDER BY lastContactedTimestamp DESC"
    return createFlow(__db, false, arrayOf("business_contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder inside the concatenation receives tag unchanged; SQLite adds the
        // surrounding % signs.
        _stmt.bindText(_argIndex, tag)
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfIsLead: Int = getColumnIndexOrThrow(_stmt, "isLead")
        val _columnIndexOfIsBusinessContact: Int = getColumnIndexOrThrow(_stmt, "isBusinessContact")
        val _columnIndexOfLeadStatus: Int = getColumnIndexOrThrow(_stmt, "leadStatus")
        val _columnIndexOfLeadValue: Int = getColumnIndexOrThrow(_stmt, "leadValue")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfWhatsappInboxCode: Int = getColumnIndexOrThrow(_stmt, "whatsappInboxCode")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDealTitle: Int = getColumnIndexOrThrow(_stmt, "dealTitle")
        val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
        val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
        val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
        val _columnIndexOfQuotationSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "quotationSentTimestamp")
        val _columnIndexOfClosedDealAmount: Int = getColumnIndexOrThrow(_stmt, "closedDealAmount")
        val _columnIndexOfAdvancePaidAmount: Int = getColumnIndexOrThrow(_stmt, "advancePaidAmount")
        val _columnIndexOfDealClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "dealClosedTimestamp")
        val _columnIndexOfProjectScope: Int = getColumnIndexOrThrow(_stmt, "projectScope")
        val _columnIndexOfDeliveryDeadline: Int = getColumnIndexOrThrow(_stmt, "deliveryDeadline")
        val _columnIndexOfDeliveryDocketNo: Int = getColumnIndexOrThrow(_stmt, "deliveryDocketNo")
        val _columnIndexOfDeliveryNotes: Int = getColumnIndexOrThrow(_stmt, "deliveryNotes")
        val _columnIndexOfDeliveredTimestamp: Int = getColumnIndexOrThrow(_stmt, "deliveredTimestamp")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsAmcClient: Int = getColumnIndexOrThrow(_stmt, "isAmcClient")
        val _columnIndexOfAmcStartDate: Int = getColumnIndexOrThrow(_stmt, "amcStartDate")
        val _columnIndexOfAmcRenewalDate: Int = getColumnIndexOrThrow(_stmt, "amcRenewalDate")
        val _columnIndexOfAmcAnnualFee: Int = getColumnIndexOrThrow(_stmt, "amcAnnualFee")
        val _columnIndexOfAmcServiceTerms: Int = getColumnIndexOrThrow(_stmt, "amcServiceTerms")
        val _columnIndexOfAmcStatus: Int = getColumnIndexOrThrow(_stmt, "amcStatus")
        val _columnIndexOfAmcNotes: Int = getColumnIndexOrThrow(_stmt, "amcNotes")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfCrmUniqueId: Int = getColumnIndexOrThrow(_stmt, "crmUniqueId")
        // No match produces an empty list.
        val _result: MutableList<BusinessContactEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: BusinessContactEntity
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpIsLead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLead).toInt()
          _tmpIsLead = _tmp != 0
          val _tmpIsBusinessContact: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsBusinessContact).toInt()
          _tmpIsBusinessContact = _tmp_1 != 0
          val _tmpLeadStatus: String
          _tmpLeadStatus = _stmt.getText(_columnIndexOfLeadStatus)
          val _tmpLeadValue: Double
          _tmpLeadValue = _stmt.getDouble(_columnIndexOfLeadValue)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpWhatsappInboxCode: String
          _tmpWhatsappInboxCode = _stmt.getText(_columnIndexOfWhatsappInboxCode)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDealTitle: String
          _tmpDealTitle = _stmt.getText(_columnIndexOfDealTitle)
          val _tmpQuotationNumber: String
          _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
          val _tmpQuotationAmount: Double
          _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
          val _tmpQuotationNotes: String
          _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
          val _tmpQuotationSentTimestamp: Long
          _tmpQuotationSentTimestamp = _stmt.getLong(_columnIndexOfQuotationSentTimestamp)
          val _tmpClosedDealAmount: Double
          _tmpClosedDealAmount = _stmt.getDouble(_columnIndexOfClosedDealAmount)
          val _tmpAdvancePaidAmount: Double
          _tmpAdvancePaidAmount = _stmt.getDouble(_columnIndexOfAdvancePaidAmount)
          val _tmpDealClosedTimestamp: Long
          _tmpDealClosedTimestamp = _stmt.getLong(_columnIndexOfDealClosedTimestamp)
          val _tmpProjectScope: String
          _tmpProjectScope = _stmt.getText(_columnIndexOfProjectScope)
          val _tmpDeliveryDeadline: String
          _tmpDeliveryDeadline = _stmt.getText(_columnIndexOfDeliveryDeadline)
          val _tmpDeliveryDocketNo: String
          _tmpDeliveryDocketNo = _stmt.getText(_columnIndexOfDeliveryDocketNo)
          val _tmpDeliveryNotes: String
          _tmpDeliveryNotes = _stmt.getText(_columnIndexOfDeliveryNotes)
          val _tmpDeliveredTimestamp: Long
          _tmpDeliveredTimestamp = _stmt.getLong(_columnIndexOfDeliveredTimestamp)
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpIsAmcClient: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAmcClient).toInt()
          _tmpIsAmcClient = _tmp_2 != 0
          val _tmpAmcStartDate: String
          _tmpAmcStartDate = _stmt.getText(_columnIndexOfAmcStartDate)
          val _tmpAmcRenewalDate: String
          _tmpAmcRenewalDate = _stmt.getText(_columnIndexOfAmcRenewalDate)
          val _tmpAmcAnnualFee: Double
          _tmpAmcAnnualFee = _stmt.getDouble(_columnIndexOfAmcAnnualFee)
          val _tmpAmcServiceTerms: String
          _tmpAmcServiceTerms = _stmt.getText(_columnIndexOfAmcServiceTerms)
          val _tmpAmcStatus: String
          _tmpAmcStatus = _stmt.getText(_columnIndexOfAmcStatus)
          val _tmpAmcNotes: String
          _tmpAmcNotes = _stmt.getText(_columnIndexOfAmcNotes)
          val _tmpIsDeleted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_3 != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpCrmUniqueId: String
          _tmpCrmUniqueId = _stmt.getText(_columnIndexOfCrmUniqueId)
          _item = BusinessContactEntity(_tmpPhone,_tmpName,_tmpCompany,_tmpRole,_tmpEmail,_tmpIsLead,_tmpIsBusinessContact,_tmpLeadStatus,_tmpLeadValue,_tmpTags,_tmpNotes,_tmpWhatsappInboxCode,_tmpLastContactedTimestamp,_tmpCreatedAt,_tmpDealTitle,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpQuotationSentTimestamp,_tmpClosedDealAmount,_tmpAdvancePaidAmount,_tmpDealClosedTimestamp,_tmpProjectScope,_tmpDeliveryDeadline,_tmpDeliveryDocketNo,_tmpDeliveryNotes,_tmpDeliveredTimestamp,_tmpDeliveryStatus,_tmpIsAmcClient,_tmpAmcStartDate,_tmpAmcRenewalDate,_tmpAmcAnnualFee,_tmpAmcServiceTerms,_tmpAmcStatus,_tmpAmcNotes,_tmpIsDeleted,_tmpDeletedAt,_tmpCrmUniqueId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Live search over active contacts. Any query is tried as a prefix of name, phone or company.
   * Once the query has at least three characters, the search widens to substring matches on those
   * fields and on tags.
   */
  public override fun searchBusinessContacts(query: String): Flow<List<BusinessContactEntity>> {
    // Example: query "ab" has length 2, so only the prefix branch applies, and name "Abel" matches
    // while "Kabir" does not. Query "abi" has length 3, so the substring branch also runs and
    // "Kabir" matches through '%abi%'. There is no ORDER BY, so rows come in whatever order SQLite
    // produces them, unlike the other list Flows.
    val _sql: String = "SELECT * FROM business_contacts WHERE isDeleted = 0 AND (name LIKE ? || '%' OR phone LIKE ? || '%' OR company LIKE ? || '%' OR (length(?) >= 3 AND (name LIKE '%' || ? || '%' OR phone LIKE '%' || ? || '%' OR company LIKE '%' || ? || '%' OR tags LIKE '%' || ? || '%')))"
    // Like the other Flows, the search re-runs after every write to business_contacts while the
    // same query string stays bound.
    return createFlow(__db, false, arrayOf("business_contacts")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // All eight placeholders take the same query string, in the order they appear in the SQL:
        // three prefix tests, the length check, then four substring tests. Adding a placeholder
        // means renumbering every later index.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, query)
        _argIndex = 2
        _stmt.bindText(_argIndex, query)
        _argIndex = 3
        _stmt.bindText(_argIndex, query)
        _argIndex = 4
        // Placeholder 4 feeds length(?), the three-character threshold that turns on the substring
        // branch.
        _stmt.bindText(_argIndex, query)
        _argIndex = 5
        _stmt.bindText(_argIndex, query)
        _argIndex = 6
        _stmt.bindText(_argIndex, query)
        _argIndex = 7
        _stmt.bindText(_argIndex, query)
        _argIndex = 8
        _stmt.bindText(_argIndex, query)
        val _columnIndexOfPhone: Int = getColumnIndexOrThrow(_stmt, "phone")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfCompany: Int = getColumnIndexOrThrow(_stmt, "company")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfEmail: Int = getColumnIndexOrThrow(_stmt, "email")
        val _columnIndexOfIsLead: Int = getColumnIndexOrThrow(_stmt, "isLead")
        val _columnIndexOfIsBusinessContact: Int = getColumnIndexOrThrow(_stmt, "isBusinessContact")
        val _columnIndexOfLeadStatus: Int = getColumnIndexOrThrow(_stmt, "leadStatus")
        val _columnIndexOfLeadValue: Int = getColumnIndexOrThrow(_stmt, "leadValue")
        val _columnIndexOfTags: Int = getColumnIndexOrThrow(_stmt, "tags")
        val _columnIndexOfNotes: Int = getColumnIndexOrThrow(_stmt, "notes")
        val _columnIndexOfWhatsappInboxCode: Int = getColumnIndexOrThrow(_stmt, "whatsappInboxCode")
        val _columnIndexOfLastContactedTimestamp: Int = getColumnIndexOrThrow(_stmt, "lastContactedTimestamp")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDealTitle: Int = getColumnIndexOrThrow(_stmt, "dealTitle")
        val _columnIndexOfQuotationNumber: Int = getColumnIndexOrThrow(_stmt, "quotationNumber")
        val _columnIndexOfQuotationAmount: Int = getColumnIndexOrThrow(_stmt, "quotationAmount")
        val _columnIndexOfQuotationNotes: Int = getColumnIndexOrThrow(_stmt, "quotationNotes")
        val _columnIndexOfQuotationSentTimestamp: Int = getColumnIndexOrThrow(_stmt, "quotationSentTimestamp")
        val _columnIndexOfClosedDealAmount: Int = getColumnIndexOrThrow(_stmt, "closedDealAmount")
        val _columnIndexOfAdvancePaidAmount: Int = getColumnIndexOrThrow(_stmt, "advancePaidAmount")
        val _columnIndexOfDealClosedTimestamp: Int = getColumnIndexOrThrow(_stmt, "dealClosedTimestamp")
        val _columnIndexOfProjectScope: Int = getColumnIndexOrThrow(_stmt, "projectScope")
        val _columnIndexOfDeliveryDeadline: Int = getColumnIndexOrThrow(_stmt, "deliveryDeadline")
        val _columnIndexOfDeliveryDocketNo: Int = getColumnIndexOrThrow(_stmt, "deliveryDocketNo")
        val _columnIndexOfDeliveryNotes: Int = getColumnIndexOrThrow(_stmt, "deliveryNotes")
        val _columnIndexOfDeliveredTimestamp: Int = getColumnIndexOrThrow(_stmt, "deliveredTimestamp")
        val _columnIndexOfDeliveryStatus: Int = getColumnIndexOrThrow(_stmt, "deliveryStatus")
        val _columnIndexOfIsAmcClient: Int = getColumnIndexOrThrow(_stmt, "isAmcClient")
        val _columnIndexOfAmcStartDate: Int = getColumnIndexOrThrow(_stmt, "amcStartDate")
        val _columnIndexOfAmcRenewalDate: Int = getColumnIndexOrThrow(_stmt, "amcRenewalDate")
        val _columnIndexOfAmcAnnualFee: Int = getColumnIndexOrThrow(_stmt, "amcAnnualFee")
        val _columnIndexOfAmcServiceTerms: Int = getColumnIndexOrThrow(_stmt, "amcServiceTerms")
        val _columnIndexOfAmcStatus: Int = getColumnIndexOrThrow(_stmt, "amcStatus")
        val _columnIndexOfAmcNotes: Int = getColumnIndexOrThrow(_stmt, "amcNotes")
        val _columnIndexOfIsDeleted: Int = getColumnIndexOrThrow(_stmt, "isDeleted")
        val _columnIndexOfDeletedAt: Int = getColumnIndexOrThrow(_stmt, "deletedAt")
        val _columnIndexOfCrmUniqueId: Int = getColumnIndexOrThrow(_stmt, "crmUniqueId")
        val _result: MutableList<BusinessContactEntity> = mutableListOf()
        // Each contact appears at most once, however many of the OR conditions it satisfies,
        // because the WHERE clause filters rows rather than joining them.
        while (_stmt.step()) {
          val _item: BusinessContactEntity
          val _tmpPhone: String
          _tmpPhone = _stmt.getText(_columnIndexOfPhone)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpCompany: String
          _tmpCompany = _stmt.getText(_columnIndexOfCompany)
          val _tmpRole: String
          _tmpRole = _stmt.getText(_columnIndexOfRole)
          val _tmpEmail: String
          _tmpEmail = _stmt.getText(_columnIndexOfEmail)
          val _tmpIsLead: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfIsLead).toInt()
          _tmpIsLead = _tmp != 0
          val _tmpIsBusinessContact: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfIsBusinessContact).toInt()
          _tmpIsBusinessContact = _tmp_1 != 0
          val _tmpLeadStatus: String
          _tmpLeadStatus = _stmt.getText(_columnIndexOfLeadStatus)
          val _tmpLeadValue: Double
          _tmpLeadValue = _stmt.getDouble(_columnIndexOfLeadValue)
          val _tmpTags: String
          _tmpTags = _stmt.getText(_columnIndexOfTags)
          val _tmpNotes: String
          _tmpNotes = _stmt.getText(_columnIndexOfNotes)
          val _tmpWhatsappInboxCode: String
          _tmpWhatsappInboxCode = _stmt.getText(_columnIndexOfWhatsappInboxCode)
          val _tmpLastContactedTimestamp: Long
          _tmpLastContactedTimestamp = _stmt.getLong(_columnIndexOfLastContactedTimestamp)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDealTitle: String
          _tmpDealTitle = _stmt.getText(_columnIndexOfDealTitle)
          val _tmpQuotationNumber: String
          _tmpQuotationNumber = _stmt.getText(_columnIndexOfQuotationNumber)
          val _tmpQuotationAmount: Double
          _tmpQuotationAmount = _stmt.getDouble(_columnIndexOfQuotationAmount)
          val _tmpQuotationNotes: String
          _tmpQuotationNotes = _stmt.getText(_columnIndexOfQuotationNotes)
          val _tmpQuotationSentTimestamp: Long
          _tmpQuotationSentTimestamp = _stmt.getLong(_columnIndexOfQuotationSentTimestamp)
          val _tmpClosedDealAmount: Double
          _tmpClosedDealAmount = _stmt.getDouble(_columnIndexOfClosedDealAmount)
          val _tmpAdvancePaidAmount: Double
          _tmpAdvancePaidAmount = _stmt.getDouble(_columnIndexOfAdvancePaidAmount)
          val _tmpDealClosedTimestamp: Long
          _tmpDealClosedTimestamp = _stmt.getLong(_columnIndexOfDealClosedTimestamp)
          val _tmpProjectScope: String
          _tmpProjectScope = _stmt.getText(_columnIndexOfProjectScope)
          val _tmpDeliveryDeadline: String
          _tmpDeliveryDeadline = _stmt.getText(_columnIndexOfDeliveryDeadline)
          val _tmpDeliveryDocketNo: String
          _tmpDeliveryDocketNo = _stmt.getText(_columnIndexOfDeliveryDocketNo)
          val _tmpDeliveryNotes: String
          _tmpDeliveryNotes = _stmt.getText(_columnIndexOfDeliveryNotes)
          val _tmpDeliveredTimestamp: Long
          _tmpDeliveredTimestamp = _stmt.getLong(_columnIndexOfDeliveredTimestamp)
          val _tmpDeliveryStatus: String
          _tmpDeliveryStatus = _stmt.getText(_columnIndexOfDeliveryStatus)
          val _tmpIsAmcClient: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfIsAmcClient).toInt()
          _tmpIsAmcClient = _tmp_2 != 0
          val _tmpAmcStartDate: String
          _tmpAmcStartDate = _stmt.getText(_columnIndexOfAmcStartDate)
          val _tmpAmcRenewalDate: String
          _tmpAmcRenewalDate = _stmt.getText(_columnIndexOfAmcRenewalDate)
          val _tmpAmcAnnualFee: Double
          _tmpAmcAnnualFee = _stmt.getDouble(_columnIndexOfAmcAnnualFee)
          val _tmpAmcServiceTerms: String
          _tmpAmcServiceTerms = _stmt.getText(_columnIndexOfAmcServiceTerms)
          val _tmpAmcStatus: String
          _tmpAmcStatus = _stmt.getText(_columnIndexOfAmcStatus)
          val _tmpAmcNotes: String
          _tmpAmcNotes = _stmt.getText(_columnIndexOfAmcNotes)
          val _tmpIsDeleted: Boolean
          val _tmp_3: Int
          _tmp_3 = _stmt.getLong(_columnIndexOfIsDeleted).toInt()
          _tmpIsDeleted = _tmp_3 != 0
          val _tmpDeletedAt: Long
          _tmpDeletedAt = _stmt.getLong(_columnIndexOfDeletedAt)
          val _tmpCrmUniqueId: String
          _tmpCrmUniqueId = _stmt.getText(_columnIndexOfCrmUniqueId)
          _item = BusinessContactEntity(_tmpPhone,_tmpName,_tmpCompany,_tmpRole,_tmpEmail,_tmpIsLead,_tmpIsBusinessContact,_tmpLeadStatus,_tmpLeadValue,_tmpTags,_tmpNotes,_tmpWhatsappInboxCode,_tmpLastContactedTimestamp,_tmpCreatedAt,_tmpDealTitle,_tmpQuotationNumber,_tmpQuotationAmount,_tmpQuotationNotes,_tmpQuotationSentTimestamp,_tmpClosedDealAmount,_tmpAdvancePaidAmount,_tmpDealClosedTimestamp,_tmpProjectScope,_tmpDeliveryDeadline,_tmpDeliveryDocketNo,_tmpDeliveryNotes,_tmpDeliveredTimestamp,_tmpDeliveryStatus,_tmpIsAmcClient,_tmpAmcStartDate,_tmpAmcRenewalDate,_tmpAmcAnnualFee,_tmpAmcServiceTerms,_tmpAmcStatus,_tmpAmcNotes,_tmpIsDeleted,_tmpDeletedAt,_tmpCrmUniqueId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Soft-deletes a contact: it sets the recycled flag and records now as the recycle time. That
   * time drives both the recycle-bin ordering and purgeExpiredRecycledItems.
   */
  public override suspend fun moveToRecycleBin(phone: String, now: Long): Unit {
    // Matches by phone only. Recycling an already recycled contact overwrites its deletedAt with
    // the new now, which restarts its purge clock. A phone with no row changes nothing.
    val _sql: String = "UPDATE business_contacts SET isDeleted = 1, deletedAt = ? WHERE phone = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholder 1 is the SET value for deletedAt and placeholder 2 is the WHERE phone,
        // following their order in the SQL.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        _stmt.bindText(_argIndex, phone)
        // An UPDATE returns no rows, so one step runs it to completion. The enclosing write
        // transaction commits when the block returns.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Takes a contact back out of the recycle bin, after which the active lists and lookups include
   * it again.
   */
  public override suspend fun restoreFromRecycleBin(phone: String): Unit {
    // Sets isDeleted to 0 and resets deletedAt to 0, so a restored row carries no recycle time. It
    // writes these values even when the contact was not recycled.
    val _sql: String = "UPDATE business_contacts SET isDeleted = 0, deletedAt = 0 WHERE phone = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, phone)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Permanently removes recycled contacts whose recycle time is earlier than olderThan, and
   * returns how many rows were deleted.
   */
  public override suspend fun purgeExpiredRecycledItems(olderThan: Long): Int {
    // Both conditions matter: isDeleted = 1 protects active rows, and the strict < keeps a row
    // whose deletedAt equals olderThan. Example: with olderThan 1000 and recycled rows stamped
    // 900, 1000 and 1100, only the 900 row is deleted and the method returns 1.
    val _sql: String = "DELETE FROM business_contacts WHERE isDeleted = 1 AND deletedAt < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, olderThan)
        // step runs the DELETE, and it must happen before the change count is read.
        _stmt.step()
        // Reads SQLite's count of rows changed by the most recent statement on this connection.
        // That is the DELETE just stepped, since nothing else runs on the connection in between.
        // The count is the block's value and becomes the method's return value.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Hard-deletes by phone, whether or not the contact is recycled, so the row cannot be restored
   * afterwards.
   */
  public override suspend fun deleteByPhone(phone: String): Unit {
    // Same effect as delete(contact), but only the phone is needed rather than a full entity.
    val _sql: String = "DELETE FROM business_contacts WHERE phone = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, phone)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the table in one statement inside a write transaction, removing active and recycled
   * rows alike. Open Flows then re-emit empty lists or null.
   */
  public override suspend fun deleteAllContacts(): Unit {
    // There is no WHERE clause, so nothing is filtered on isDeleted.
    val _sql: String = "DELETE FROM business_contacts"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Replaces the whole tags text of one contact. Nothing here merges with the stored value, so
   * adding or removing a single tag must be worked out before this call.
   */
  public override suspend fun updateTags(phone: String, tags: String): Unit {
    // Also matches recycled contacts, since there is no isDeleted filter. getContactsByTag and
    // searchBusinessContacts see the new text on their next run.
    val _sql: String = "UPDATE business_contacts SET tags = ? WHERE phone = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, tags)
        _argIndex = 2
        _stmt.bindText(_argIndex, phone)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets leadStatus for one phone without checking or changing isLead, on active and recycled
   * contacts alike.
   */
  public override suspend fun moveLeadStage(phone: String, status: String): Unit {
    // Unlike updateLeadStatus, the status is written as given, with no CASE fallback to the stored
    // value.
    val _sql: String = "UPDATE business_contacts SET leadStatus = ? WHERE phone = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, phone)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Updates a contact's lead stage and can mark it as a lead, but never clears the lead flag. Both
   * assignments are CASE expressions that fall back to the stored value.
   */
  public override suspend fun updateLeadStatus(
    phone: String,
    isLead: Boolean,
    status: String,
  ): Unit {
    // Example: status "Won" with isLead true sets leadStatus to "Won" and isLead to 1. A status
    // equal to '' with isLead false leaves both columns as they were. The isLead branch only
    // yields 1 or the current value, so clearing the flag needs update or insertOrUpdate.
    val _sql: String =
        "UPDATE business_contacts SET leadStatus = CASE WHEN ? = '' THEN leadStatus ELSE ? END, isLead = CASE WHEN ? = 1 THEN 1 ELSE isLead END WHERE phone = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // status fills two placeholders: position 1 for the '' test in the first CASE, and
        // position 2 as the new leadStatus.
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        _stmt.bindText(_argIndex, status)
        _argIndex = 3
        // isLead goes in as 1 or 0 for the test at placeholder 3. A value of 0 takes the ELSE
        // branch, which keeps the current isLead.
        val _tmp: Int = if (isLead) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 4
        // Placeholder 4 is the WHERE phone; recycled contacts match as well.
        _stmt.bindText(_argIndex, phone)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Records the latest contact time for one phone, which reorders the newest-first lists. The
   * contact with the largest timestamp comes first in getAllBusinessContactsRaw,
   * getAllBusinessContactsRawList, getAllLeadsRaw and getContactsByTag.
   */
  public override suspend fun updateLastContacted(phone: String, timestamp: Long): Unit {
    // The timestamp is written as given, so passing an older value moves the contact down those
    // lists.
    val _sql: String = "UPDATE business_contacts SET lastContactedTimestamp = ? WHERE phone = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, timestamp)
        _argIndex = 2
        _stmt.bindText(_argIndex, phone)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Tells the database which type-converter classes this DAO depends on.
   */
  public companion object {
    /**
     * The list is empty because every column maps directly to a String, Long, Double, or a Boolean
     * stored as 0 or 1, so no converter class is needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
