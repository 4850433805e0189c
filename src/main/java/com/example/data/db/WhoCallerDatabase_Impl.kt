/*
 * Backs the app's Room database: it creates twenty tables and their indices on a fresh file,
 * checks on open that each existing table matches the expected columns and indices, and hands out
 * one DAO instance per interface. Room drives the open sequence through the delegate from
 * createOpenDelegate: createAllTables on first creation, dropAllTables for a rebuild, onPreMigrate
 * before migrations, onValidateSchema to check the result, and onOpen once the connection is
 * ready. The same twenty table names appear in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, so adding or renaming a table means editing all
 * five together. DAOs are built lazily, each holding this database as its owner.
 */
package com.example.data.db

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection

import com.example.data.dao.BusinessCrmDao
import com.example.data.dao.BusinessCrmDao_Impl
import com.example.data.dao.CallAlarmDao
import com.example.data.dao.CallAlarmDao_Impl
import com.example.data.dao.CallLogAggregateDao
import com.example.data.dao.CallLogAggregateDao_Impl
import com.example.data.dao.CallLogDao
import com.example.data.dao.CallLogDao_Impl
import com.example.data.dao.CallerDao
import com.example.data.dao.CallerDao_Impl
import com.example.data.dao.ContactTagDao
import com.example.data.dao.ContactTagDao_Impl
import com.example.data.dao.EnquiryDao
import com.example.data.dao.EnquiryDao_Impl
import com.example.data.dao.MarketingTemplateDao
import com.example.data.dao.MarketingTemplateDao_Impl
import com.example.data.dao.MessageTemplateDao
import com.example.data.dao.MessageTemplateDao_Impl
import com.example.data.dao.NetworkingDao
import com.example.data.dao.NetworkingDao_Impl
import com.example.data.dao.ParentalDao
import com.example.data.dao.ParentalDao_Impl
import com.example.data.dao.PersonalChatDao
import com.example.data.dao.PersonalChatDao_Impl
import com.example.data.dao.PhoneCommentDao
import com.example.data.dao.PhoneCommentDao_Impl
import com.example.data.dao.SignInAttemptDao
import com.example.data.dao.SignInAttemptDao_Impl
import com.example.data.dao.SmsDao
import com.example.data.dao.SmsDao_Impl
import com.example.data.dao.SpamReportDao
import com.example.data.dao.SpamReportDao_Impl
import com.example.data.dao.StaffDeviceDao
import com.example.data.dao.StaffDeviceDao_Impl
import com.example.data.dao.WhatsAppBusinessDao
import com.example.data.dao.WhatsAppBusinessDao_Impl
import com.example.data.dao.WhatsAppCallDao
import com.example.data.dao.WhatsAppCallDao_Impl

import kotlin.reflect.KClass

/**
 * Silences unchecked-cast, deprecation, redundant-projection and removal warnings for the whole
 * class. The class is the concrete database that extends WhoCallerDatabase, fills in every
 * abstract DAO accessor, and supplies each hook Room calls while opening, migrating, observing and
 * clearing the database.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class WhoCallerDatabase_Impl : WhoCallerDatabase() {
  /**
   * Each DAO sits behind a Kotlin lazy delegate, whose default mode is synchronized. The first
   * call to the matching accessor builds the implementation with this database as its owner, and
   * every later call, from any thread, gets that same instance. Nothing is built until an accessor
   * is first used, so opening the database alone creates no DAO objects.
   */
  private val _callerDao: Lazy<CallerDao> = lazy {
    CallerDao_Impl(this)
  }

  /**
   * Same one-instance-per-database pattern as the field above; callLogDao() reads this field's
   * value.
   */
  private val _callLogDao: Lazy<CallLogDao> = lazy {
    CallLogDao_Impl(this)
  }

  /**
   * Kept as a separate lazy instance from the call log DAO; each holds its own reference to this
   * database and is built independently on first use.
   */
  private val _callLogAggregateDao: Lazy<CallLogAggregateDao> = lazy {
    CallLogAggregateDao_Impl(this)
  }

  private val _spamReportDao: Lazy<SpamReportDao> = lazy {
    SpamReportDao_Impl(this)
  }

  private val _phoneCommentDao: Lazy<PhoneCommentDao> = lazy {
    PhoneCommentDao_Impl(this)
  }

  private val _smsDao: Lazy<SmsDao> = lazy {
    SmsDao_Impl(this)
  }

  private val _parentalDao: Lazy<ParentalDao> = lazy {
    ParentalDao_Impl(this)
  }

  private val _callAlarmDao: Lazy<CallAlarmDao> = lazy {
    CallAlarmDao_Impl(this)
  }

  private val _whatsAppCallDao: Lazy<WhatsAppCallDao> = lazy {
    WhatsAppCallDao_Impl(this)
  }

  /**
   * Like every field here, the lambda passes this database to the constructor, so the DAO runs its
   * queries through this object's connections and transactions.
   */
  private val _businessCrmDao: Lazy<BusinessCrmDao> = lazy {
    BusinessCrmDao_Impl(this)
  }

  private val _marketingTemplateDao: Lazy<MarketingTemplateDao> = lazy {
    MarketingTemplateDao_Impl(this)
  }

  private val _whatsAppBusinessDao: Lazy<WhatsAppBusinessDao> = lazy {
    WhatsAppBusinessDao_Impl(this)
  }

  private val _contactTagDao: Lazy<ContactTagDao> = lazy {
    ContactTagDao_Impl(this)
  }

  /**
   * Built only when staffDeviceDao() is first called; until then no instance exists.
   */
  private val _staffDeviceDao: Lazy<StaffDeviceDao> = lazy {
    StaffDeviceDao_Impl(this)
  }

  private val _personalChatDao: Lazy<PersonalChatDao> = lazy {
    PersonalChatDao_Impl(this)
  }

  private val _enquiryDao: Lazy<EnquiryDao> = lazy {
    EnquiryDao_Impl(this)
  }

  private val _networkingDao: Lazy<NetworkingDao> = lazy {
    NetworkingDao_Impl(this)
  }

  private val _signInAttemptDao: Lazy<SignInAttemptDao> = lazy {
    SignInAttemptDao_Impl(this)
  }

  /**
   * A new DAO needs three matching edits in this class: a lazy field like this one, an accessor
   * override at the bottom, and an entry in getRequiredTypeConverterClasses. Leaving out the map
   * entry means Room never learns which converters that DAO needs.
   */
  private val _messageTemplateDao: Lazy<MessageTemplateDao> = lazy {
    MessageTemplateDao_Impl(this)
  }

  /**
   * Builds the delegate Room uses whenever it opens the database file. The delegate keeps no state
   * of its own, and each method works only on the connection it is given. The same hooks therefore
   * serve first creation, migration and ordinary opens.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // The first argument is the schema version. Room compares it with the version stored in the
    // file to decide whether to create, migrate or simply open. The first hash string is the
    // identity that createAllTables writes into room_master_table, and the second is passed as the
    // legacy identity. If any table definition below changes while the version and identity stay
    // the same, Room refuses to open an existing install.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(39,
        "e32e18ccdc1ca11f8248e2e20ee9a5fc", "45ebe2e404de1bba944d8bd90ed6e615") {
      // Runs on a brand-new database. Every statement uses IF NOT EXISTS, so on a file that
      // already holds some of these tables, those tables are skipped rather than raising an error.
      // A skipped table keeps its columns even if they differ from the ones listed here; only
      // onValidateSchema would catch such a difference.
      public override fun createAllTables(connection: SQLiteConnection) {
        // callers is keyed by the phone text itself, so there is at most one row per phone string;
        // two differently formatted spellings of one number are two keys. The nullable columns are
        // spamCategory, avatarUrl, spamCategoryId, verdictVersion and cacheTtlSeconds. Every other
        // column rejects NULL, so each insert must supply all of them.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `callers` (`phone` TEXT NOT NULL, `name` TEXT NOT NULL, `isSpam` INTEGER NOT NULL, `spamCategory` TEXT, `spamCount` INTEGER NOT NULL, `isVerified` INTEGER NOT NULL, `tag` TEXT NOT NULL, `location` TEXT NOT NULL, `carrier` TEXT NOT NULL, `avatarUrl` TEXT, `isContact` INTEGER NOT NULL, `isFavorite` INTEGER NOT NULL, `favoriteOrder` INTEGER NOT NULL, `notes` TEXT NOT NULL, `isBlocked` INTEGER NOT NULL, `rating` REAL NOT NULL, `ratingsCount` INTEGER NOT NULL, `totalCallsCount` INTEGER NOT NULL, `spamScore` INTEGER NOT NULL, `spamCategoryId` TEXT, `verdictVersion` TEXT, `cacheTtlSeconds` INTEGER, PRIMARY KEY(`phone`))")
        // Single-column indices on callers let SQLite look up or sort by that one column without
        // scanning the table. In exchange, every insert and every update of an indexed column also
        // updates the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_name` ON `callers` (`name`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_phone` ON `callers` (`phone`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_isContact` ON `callers` (`isContact`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_isFavorite` ON `callers` (`isFavorite`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_isSpam` ON `callers` (`isSpam`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_totalCallsCount` ON `callers` (`totalCallsCount`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_isBlocked` ON `callers` (`isBlocked`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_tag` ON `callers` (`tag`)")
        // SQLite uses a composite index only from its leftmost column onward. A filter such as
        // isContact = 1 AND isSpam = 0 AND tag = 'x' uses all three columns, and isContact = 1
        // alone uses the first. A filter on isSpam alone cannot start from this index and relies
        // on index_callers_isSpam instead.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_isContact_isSpam_tag` ON `callers` (`isContact`, `isSpam`, `tag`)")
        // The columns are ordered isFavorite, favoriteOrder, name. A query that selects isFavorite
        // = 1 and orders by favoriteOrder, then name, can read the matching rows straight from the
        // index in that order, with no separate sort step.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_isFavorite_favoriteOrder_name` ON `callers` (`isFavorite`, `favoriteOrder`, `name`)")
        // With isSpam first and spamCount second, rows that share an isSpam value sit in spamCount
        // order, so selecting isSpam = 1 ordered by spamCount reads the index directly.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_callers_isSpam_spamCount` ON `callers` (`isSpam`, `spamCount`)")
        // call_logs uses AUTOINCREMENT, so SQLite never hands out an id again after its row is
        // deleted, and new ids only grow. spamCategory is the only nullable column; simSlot,
        // durationSeconds and the rest must always be supplied.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phone` TEXT NOT NULL, `callerName` TEXT NOT NULL, `callType` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `isSpam` INTEGER NOT NULL, `spamCategory` TEXT, `location` TEXT NOT NULL, `tag` TEXT NOT NULL, `simSlot` INTEGER NOT NULL)")
        // Unique on phone, timestamp and callType taken together. With phone 555 and timestamp
        // 1000, a row with callType A and a row with callType B can both exist, but a second row
        // with callType A clashes with the first. Whether a clash aborts, is ignored or replaces
        // the old row is chosen by the DAO's insert, not here.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_call_logs_phone_timestamp_callType` ON `call_logs` (`phone`, `timestamp`, `callType`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_logs_timestamp` ON `call_logs` (`timestamp`)")
        // Pairs timestamp with id, so rows with equal timestamps still have a fixed order. A query
        // that orders by timestamp and then id, or that resumes after a given timestamp and id
        // pair, can walk this index without sorting.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_logs_timestamp_id` ON `call_logs` (`timestamp`, `id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_logs_callType_timestamp` ON `call_logs` (`callType`, `timestamp`)")
        // Extends the callType and timestamp pair with id, so a listing for one callType ordered
        // by timestamp and id has a fixed order for ties. onValidateSchema expects both this index
        // and the two-column one, so changing either needs the matching edit there.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_logs_callType_timestamp_id` ON `call_logs` (`callType`, `timestamp`, `id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_logs_phone` ON `call_logs` (`phone`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_logs_isSpam` ON `call_logs` (`isSpam`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_logs_tag` ON `call_logs` (`tag`)")
        // The isSpam and tag variants follow the same shape. An equality filter fixes the first
        // column, and the remaining columns give timestamp-then-id order within it. For example,
        // tag = 'x' ordered by timestamp and id reads index_call_logs_tag_timestamp_id in order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_logs_isSpam_timestamp_id` ON `call_logs` (`isSpam`, `timestamp`, `id`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_logs_tag_timestamp_id` ON `call_logs` (`tag`, `timestamp`, `id`)")
        // spam_reports can hold many rows for one phone, because phone is not unique here;
        // callerName is the only nullable column. The phone index serves fetching all reports for
        // one number, and the timestamp index serves ordering or filtering by time.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `spam_reports` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phone` TEXT NOT NULL, `callerName` TEXT, `category` TEXT NOT NULL, `comment` TEXT NOT NULL, `reporterName` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_spam_reports_phone` ON `spam_reports` (`phone`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_spam_reports_timestamp` ON `spam_reports` (`timestamp`)")
        // As in spam_reports, one phone can have many comment rows. rating is a REAL that must not
        // be NULL, and the authorName index lets all comments by one author be found without a
        // scan.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `phone_comments` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phone` TEXT NOT NULL, `rating` REAL NOT NULL, `comment` TEXT NOT NULL, `authorName` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isVerifiedUser` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_phone_comments_phone` ON `phone_comments` (`phone`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_phone_comments_authorName` ON `phone_comments` (`authorName`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_phone_comments_timestamp` ON `phone_comments` (`timestamp`)")
        // sms_messages requires address, body, timestamp, the two flags and simSlot; senderName is
        // the only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sms_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `address` TEXT NOT NULL, `body` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `isIncoming` INTEGER NOT NULL, `isRead` INTEGER NOT NULL, `senderName` TEXT, `simSlot` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_messages_address` ON `sms_messages` (`address`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sms_messages_timestamp` ON `sms_messages` (`timestamp`)")
        // Unique on address, timestamp and isIncoming. An incoming and an outgoing message with
        // the same address and timestamp can both be stored, but a second row matching all three
        // values clashes with the first, so importing the same message again collides.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_sms_messages_address_timestamp_isIncoming` ON `sms_messages` (`address`, `timestamp`, `isIncoming`)")
        // parental_links is the only table here whose INTEGER primary key has no AUTOINCREMENT, so
        // ids of deleted rows may be reused. It declares no indices, so any lookup other than by
        // id scans the table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `parental_links` (`id` INTEGER NOT NULL, `role` TEXT NOT NULL, `groupCode` TEXT NOT NULL, `groupName` TEXT NOT NULL, `parentName` TEXT NOT NULL, `parentPhone` TEXT NOT NULL, `memberName` TEXT NOT NULL, `memberPhone` TEXT NOT NULL, `parentPin` TEXT NOT NULL, `isLocked` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // family_members rows belong to a group through the groupCode text alone. No foreign key
        // ties them to parental_links, so removing a link leaves member rows in place unless a DAO
        // deletes them too.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `family_members` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `groupCode` TEXT NOT NULL, `memberName` TEXT NOT NULL, `memberPhone` TEXT NOT NULL, `role` TEXT NOT NULL, `deviceName` TEXT NOT NULL, `lastSyncTime` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `addressText` TEXT NOT NULL, `batteryLevel` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_family_members_groupCode` ON `family_members` (`groupCode`)")
        // Serves lookups of one member phone within one group. A filter on memberPhone alone
        // cannot use this index because groupCode leads.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_family_members_groupCode_memberPhone` ON `family_members` (`groupCode`, `memberPhone`)")
        // call_alarms has no nullable columns, so every column except the autoincrement id must be
        // supplied on insert. lastTriggeredDate is stored as text rather than as an integer time,
        // and hour and minute are separate integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `call_alarms` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `contactName` TEXT NOT NULL, `targetPhone` TEXT NOT NULL, `hour` INTEGER NOT NULL, `minute` INTEGER NOT NULL, `repeatType` TEXT NOT NULL, `lookbackHours` INTEGER NOT NULL, `isEnabled` INTEGER NOT NULL, `lastTriggeredDate` TEXT NOT NULL, `alarmType` TEXT NOT NULL, `actionType` TEXT NOT NULL, `targetDurationSec` INTEGER NOT NULL, `failsafeEnabled` INTEGER NOT NULL, `referenceVideoPath` TEXT NOT NULL, `referenceMotionSignature` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `targetType` TEXT NOT NULL, `targetDeviceId` TEXT NOT NULL, `targetRecipientName` TEXT NOT NULL, `taskNotes` TEXT NOT NULL, `priority` TEXT NOT NULL)")
        // The isEnabled index lets a query pick only the active alarms without reading every row;
        // the alarmType index does the same for one type.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_alarms_isEnabled` ON `call_alarms` (`isEnabled`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_call_alarms_alarmType` ON `call_alarms` (`alarmType`)")
        // whatsapp_calls rows carry an isSynced flag and a channel text, and all of their columns
        // are NOT NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `whatsapp_calls` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `callerName` TEXT NOT NULL, `phone` TEXT NOT NULL, `callType` TEXT NOT NULL, `isVideo` INTEGER NOT NULL, `durationSeconds` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `isSynced` INTEGER NOT NULL, `channel` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_whatsapp_calls_timestamp` ON `whatsapp_calls` (`timestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_whatsapp_calls_channel_timestamp` ON `whatsapp_calls` (`channel`, `timestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_whatsapp_calls_isSynced` ON `whatsapp_calls` (`isSynced`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_whatsapp_calls_callerName` ON `whatsapp_calls` (`callerName`)")
        // With isSynced first and timestamp second, a query can pick out rows with isSynced = 0,
        // oldest first, straight from the index without sorting.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_whatsapp_calls_isSynced_timestamp` ON `whatsapp_calls` (`isSynced`, `timestamp`)")
        // business_contacts is keyed by phone, so each phone string has one row. That single row
        // carries the lead, quotation, deal, delivery and amc fields together, 38 columns in all,
        // every one NOT NULL. Any insert or full replace must therefore supply every field,
        // including those for stages the contact has not reached.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `business_contacts` (`phone` TEXT NOT NULL, `name` TEXT NOT NULL, `company` TEXT NOT NULL, `role` TEXT NOT NULL, `email` TEXT NOT NULL, `isLead` INTEGER NOT NULL, `isBusinessContact` INTEGER NOT NULL, `leadStatus` TEXT NOT NULL, `leadValue` REAL NOT NULL, `tags` TEXT NOT NULL, `notes` TEXT NOT NULL, `whatsappInboxCode` TEXT NOT NULL, `lastContactedTimestamp` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `dealTitle` TEXT NOT NULL, `quotationNumber` TEXT NOT NULL, `quotationAmount` REAL NOT NULL, `quotationNotes` TEXT NOT NULL, `quotationSentTimestamp` INTEGER NOT NULL, `closedDealAmount` REAL NOT NULL, `advancePaidAmount` REAL NOT NULL, `dealClosedTimestamp` INTEGER NOT NULL, `projectScope` TEXT NOT NULL, `deliveryDeadline` TEXT NOT NULL, `deliveryDocketNo` TEXT NOT NULL, `deliveryNotes` TEXT NOT NULL, `deliveredTimestamp` INTEGER NOT NULL, `deliveryStatus` TEXT NOT NULL, `isAmcClient` INTEGER NOT NULL, `amcStartDate` TEXT NOT NULL, `amcRenewalDate` TEXT NOT NULL, `amcAnnualFee` REAL NOT NULL, `amcServiceTerms` TEXT NOT NULL, `amcStatus` TEXT NOT NULL, `amcNotes` TEXT NOT NULL, `isDeleted` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL, `crmUniqueId` TEXT NOT NULL, PRIMARY KEY(`phone`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_business_contacts_isDeleted` ON `business_contacts` (`isDeleted`)")
        // tags is one text column, so this index helps only with matches on the whole stored
        // string. A search for one tag inside a longer stored list of tags cannot use it.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_business_contacts_tags` ON `business_contacts` (`tags`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_business_contacts_leadStatus` ON `business_contacts` (`leadStatus`)")
        // isDeleted comes first, then lastContactedTimestamp. A listing of rows with isDeleted = 0
        // ordered by last contact reads this index in order, and
        // index_business_contacts_isDeleted_deletedAt does the same for rows with isDeleted = 1
        // ordered by deletedAt.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_business_contacts_isDeleted_lastContactedTimestamp` ON `business_contacts` (`isDeleted`, `lastContactedTimestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_business_contacts_isLead` ON `business_contacts` (`isLead`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_business_contacts_isDeleted_deletedAt` ON `business_contacts` (`isDeleted`, `deletedAt`)")
        // marketing_templates keeps text columns such as buttonsJson and sampleVariables as plain
        // TEXT; SQLite does not check their structure.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `marketing_templates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `displayName` TEXT NOT NULL, `category` TEXT NOT NULL, `channel` TEXT NOT NULL, `bodyText` TEXT NOT NULL, `headerType` TEXT NOT NULL, `headerContent` TEXT NOT NULL, `footerText` TEXT NOT NULL, `sampleVariables` TEXT NOT NULL, `buttonsJson` TEXT NOT NULL, `language` TEXT NOT NULL, `isApproved` INTEGER NOT NULL, `whatsappTemplateId` TEXT NOT NULL, `createdTimestamp` INTEGER NOT NULL)")
        // Unique on name, so two templates cannot share a name; displayName may repeat freely.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_marketing_templates_name` ON `marketing_templates` (`name`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_marketing_templates_channel` ON `marketing_templates` (`channel`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_marketing_templates_category` ON `marketing_templates` (`category`)")
        // wamid is indexed but not unique, so the same wamid may sit in several rows, and a lookup
        // by wamid can return more than one message.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `whatsapp_business_messages` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `wamid` TEXT NOT NULL, `phoneNumber` TEXT NOT NULL, `contactName` TEXT NOT NULL, `messageBody` TEXT NOT NULL, `direction` TEXT NOT NULL, `status` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `templateName` TEXT NOT NULL, `mediaUrl` TEXT NOT NULL, `channel` TEXT NOT NULL)")
        // phoneNumber then timestamp: the messages for one number come back in time order straight
        // from the index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_whatsapp_business_messages_phoneNumber_timestamp` ON `whatsapp_business_messages` (`phoneNumber`, `timestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_whatsapp_business_messages_wamid` ON `whatsapp_business_messages` (`wamid`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_whatsapp_business_messages_status` ON `whatsapp_business_messages` (`status`)")
        // contact_tags pairs a name with a type. isSystemDefault is a NOT NULL integer flag stored
        // next to the user-editable colorHex and description.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `contact_tags` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `type` TEXT NOT NULL, `colorHex` TEXT NOT NULL, `description` TEXT NOT NULL, `isSystemDefault` INTEGER NOT NULL, `createdTimestamp` INTEGER NOT NULL)")
        // Unique on the pair. A tag named X may exist once per type: X with type A and X with type
        // B are both allowed, but a second X with type A clashes.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_contact_tags_name_type` ON `contact_tags` (`name`, `type`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_tags_type` ON `contact_tags` (`type`)")
        // staff_devices is keyed by the deviceId text, so each device id maps to exactly one row,
        // which holds sales targets, incentive figures and the last known location together. It
        // declares no secondary indices.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `staff_devices` (`deviceId` TEXT NOT NULL, `staffName` TEXT NOT NULL, `staffPhone` TEXT NOT NULL, `department` TEXT NOT NULL, `role` TEXT NOT NULL, `pairingCode` TEXT NOT NULL, `pairingStatus` TEXT NOT NULL, `lastSyncTimestamp` INTEGER NOT NULL, `deviceModel` TEXT NOT NULL, `batteryLevel` INTEGER NOT NULL, `totalCallsToday` INTEGER NOT NULL, `totalTalkTimeSeconds` INTEGER NOT NULL, `leadsGenerated` INTEGER NOT NULL, `isOnline` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `monthlySalesTarget` REAL NOT NULL, `monthlySalesAchieved` REAL NOT NULL, `targetDealsCount` INTEGER NOT NULL, `achievedDealsCount` INTEGER NOT NULL, `commissionRatePercent` REAL NOT NULL, `calculatedIncentive` REAL NOT NULL, `incentiveStatus` TEXT NOT NULL, `targetMonth` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy` REAL NOT NULL, `locationAddress` TEXT NOT NULL, `locationTimestamp` INTEGER NOT NULL, PRIMARY KEY(`deviceId`))")
        // Rows refer to a device only through the deviceId text. There is no foreign key, so call
        // log rows can outlive their staff_devices row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `staff_call_logs` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `deviceId` TEXT NOT NULL, `staffName` TEXT NOT NULL, `staffPhone` TEXT NOT NULL, `customerName` TEXT NOT NULL, `customerPhone` TEXT NOT NULL, `callType` TEXT NOT NULL, `durationSeconds` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL, `simSlot` INTEGER NOT NULL, `leadStatus` TEXT NOT NULL, `notes` TEXT NOT NULL, `recordingPath` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL)")
        // deviceId then timestamp serves one device's calls in time order; the lone timestamp
        // index serves time ranges across all devices.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_staff_call_logs_deviceId_timestamp` ON `staff_call_logs` (`deviceId`, `timestamp`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_staff_call_logs_timestamp` ON `staff_call_logs` (`timestamp`)")
        // peerPhone is stored alongside senderPhone and recipientPhone, so one conversation can be
        // selected with a single equality on peerPhone. The peerPhone and createdAt index then
        // returns it in time order.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `personal_chats` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `senderPhone` TEXT NOT NULL, `recipientPhone` TEXT NOT NULL, `peerPhone` TEXT NOT NULL, `senderName` TEXT NOT NULL, `messageText` TEXT NOT NULL, `isIncoming` INTEGER NOT NULL, `status` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_personal_chats_peerPhone_createdAt` ON `personal_chats` (`peerPhone`, `createdAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_personal_chats_isIncoming` ON `personal_chats` (`isIncoming`)")
        // callLogId is the only nullable column in business_enquiries, and it is a plain integer
        // rather than a foreign key. It can be NULL, or it can hold an id no longer present in
        // call_logs. The quotation columns share their names with business_contacts but are stored
        // independently.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `business_enquiries` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `enquiryNumber` TEXT NOT NULL, `phone` TEXT NOT NULL, `name` TEXT NOT NULL, `company` TEXT NOT NULL, `title` TEXT NOT NULL, `requirement` TEXT NOT NULL, `budget` REAL NOT NULL, `status` TEXT NOT NULL, `source` TEXT NOT NULL, `callLogId` INTEGER, `quotationNumber` TEXT NOT NULL, `quotationAmount` REAL NOT NULL, `quotationNotes` TEXT NOT NULL, `tags` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `deletedAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_isDeleted` ON `business_enquiries` (`isDeleted`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_phone` ON `business_enquiries` (`phone`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_status` ON `business_enquiries` (`status`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_createdAt` ON `business_enquiries` (`createdAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_business_enquiries_isDeleted_createdAt` ON `business_enquiries` (`isDeleted`, `createdAt`)")
        // Unlike business_contacts, this table is keyed by id and its phone index is not unique,
        // so the same phone can appear in several networking rows.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `networking_contacts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `phone` TEXT NOT NULL, `name` TEXT NOT NULL, `company` TEXT NOT NULL, `category` TEXT NOT NULL, `serviceOrProduct` TEXT NOT NULL, `email` TEXT NOT NULL, `notes` TEXT NOT NULL, `tags` TEXT NOT NULL, `rating` REAL NOT NULL, `createdAt` INTEGER NOT NULL, `lastContactedTimestamp` INTEGER NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_networking_contacts_phone` ON `networking_contacts` (`phone`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_networking_contacts_category` ON `networking_contacts` (`category`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_networking_contacts_lastContactedTimestamp` ON `networking_contacts` (`lastContactedTimestamp`)")
        // Each attempt is its own row with an autoincrement id. photoPath is the only nullable
        // column, while photoNote must always be given, even if it is empty text.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sign_in_attempts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `happenedAt` INTEGER NOT NULL, `identifier` TEXT NOT NULL, `identifierKind` TEXT NOT NULL, `succeeded` INTEGER NOT NULL, `reason` TEXT NOT NULL, `photoPath` TEXT, `photoNote` TEXT NOT NULL)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sign_in_attempts_happenedAt` ON `sign_in_attempts` (`happenedAt`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_sign_in_attempts_succeeded` ON `sign_in_attempts` (`succeeded`)")
        // message_templates declares no indices, and imagePath is its only nullable column.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `message_templates` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `body` TEXT NOT NULL, `imagePath` TEXT, `category` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
        // room_master_table holds Room's record of the schema identity. It is created after every
        // app table and is absent from dropAllTables, clearAllTables and the invalidation tracker
        // list.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE keeps exactly one row under the fixed id and overwrites any earlier
        // identity. The hash written is the same first string passed to RoomOpenDelegate, and Room
        // compares the two on later opens to notice a schema change that came without a version
        // change.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e32e18ccdc1ca11f8248e2e20ee9a5fc')")
      }

      // Drops every app table, and SQLite removes each table's indices along with it, so no DROP
      // INDEX is needed. IF EXISTS lets this run on a file that lacks some of the tables. All data
      // is lost, and createAllTables has to run afterwards to rebuild the schema.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `callers`")
        connection.execSQL("DROP TABLE IF EXISTS `call_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `spam_reports`")
        connection.execSQL("DROP TABLE IF EXISTS `phone_comments`")
        connection.execSQL("DROP TABLE IF EXISTS `sms_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `parental_links`")
        connection.execSQL("DROP TABLE IF EXISTS `family_members`")
        connection.execSQL("DROP TABLE IF EXISTS `call_alarms`")
        connection.execSQL("DROP TABLE IF EXISTS `whatsapp_calls`")
        connection.execSQL("DROP TABLE IF EXISTS `business_contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `marketing_templates`")
        connection.execSQL("DROP TABLE IF EXISTS `whatsapp_business_messages`")
        connection.execSQL("DROP TABLE IF EXISTS `contact_tags`")
        connection.execSQL("DROP TABLE IF EXISTS `staff_devices`")
        connection.execSQL("DROP TABLE IF EXISTS `staff_call_logs`")
        connection.execSQL("DROP TABLE IF EXISTS `personal_chats`")
        connection.execSQL("DROP TABLE IF EXISTS `business_enquiries`")
        connection.execSQL("DROP TABLE IF EXISTS `networking_contacts`")
        connection.execSQL("DROP TABLE IF EXISTS `sign_in_attempts`")
        connection.execSQL("DROP TABLE IF EXISTS `message_templates`")
      }

      // Runs on every open, once creation or migration has finished. It sets up the invalidation
      // tracker on this connection so that writes to the tables named in createInvalidationTracker
      // reach their observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration step. Through DBUtil, it removes Room's FTS sync triggers so
      // migrations can alter tables without them firing.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // Does no extra work on first creation; no rows are seeded, so every table starts empty
      // after createAllTables.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Nothing runs after migrations here; onValidateSchema is the check that follows them.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Compares each table in the file with its expected description, one table at a time, in the
      // same order as createAllTables. At the first mismatch it returns an invalid result naming
      // that table, and the tables after it go unchecked in that call. Only when all twenty match
      // does it return a valid result. A migration that leaves any column type, nullability, key
      // position or index different from this list causes the open to fail.
      public override fun onValidateSchema(connection: SQLiteConnection): ValidationResult {
        // Expected columns for callers, keyed by column name. Insertion order does not matter,
        // because TableInfo compares columns by name.
        val _columnsCallers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Column arguments in order are the name, the declared type, whether it is NOT NULL, its
        // position in the primary key, and the default value. Key position 1 means the first key
        // column and 0 means not part of the key; a null default means no DEFAULT clause is
        // expected. These values must mirror the CREATE TABLE text, or a freshly created database
        // fails its own check.
        _columnsCallers.put("phone", TableInfo.Column("phone", "TEXT", true, 1, null, 1))
        _columnsCallers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsCallers.put("isSpam", TableInfo.Column("isSpam", "INTEGER", true, 0, null, 1))
        // false marks spamCategory as nullable, matching its CREATE TABLE definition without NOT
        // NULL.
        _columnsCallers.put("spamCategory", TableInfo.Column("spamCategory", "TEXT", false, 0, null, 1))
        _columnsCallers.put("spamCount", TableInfo.Column("spamCount", "INTEGER", true, 0, null, 1))
        _columnsCallers.put("isVerified", TableInfo.Column("isVerified", "INTEGER", true, 0, null, 1))
        _columnsCallers.put("tag", TableInfo.Column("tag", "TEXT", true, 0, null, 1))
        _columnsCallers.put("location", TableInfo.Column("location", "TEXT", true, 0, null, 1))
        _columnsCallers.put("carrier", TableInfo.Column("carrier", "TEXT", true, 0, null, 1))
        _columnsCallers.put("avatarUrl", TableInfo.Column("avatarUrl", "TEXT", false, 0, null, 1))
        _columnsCallers.put("isContact", TableInfo.Column("isContact", "INTEGER", true, 0, null, 1))
        _columnsCallers.put("isFavorite", TableInfo.Column("isFavorite", "INTEGER", true, 0, null, 1))
        _columnsCallers.put("favoriteOrder", TableInfo.Column("favoriteOrder", "INTEGER", true, 0, null, 1))
        _columnsCallers.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, 1))
        _columnsCallers.put("isBlocked", TableInfo.Column("isBlocked", "INTEGER", true, 0, null, 1))
        _columnsCallers.put("rating", TableInfo.Column("rating", "REAL", true, 0, null, 1))
        _columnsCallers.put("ratingsCount", TableInfo.Column("ratingsCount", "INTEGER", true, 0, null, 1))
        _columnsCallers.put("totalCallsCount", TableInfo.Column("totalCallsCount", "INTEGER", true, 0, null, 1))
        _columnsCallers.put("spamScore", TableInfo.Column("spamScore", "INTEGER", true, 0, null, 1))
        _columnsCallers.put("spamCategoryId", TableInfo.Column("spamCategoryId", "TEXT", false, 0, null, 1))
        _columnsCallers.put("verdictVersion", TableInfo.Column("verdictVersion", "TEXT", false, 0, null, 1))
        _columnsCallers.put("cacheTtlSeconds", TableInfo.Column("cacheTtlSeconds", "INTEGER", false, 0, null, 1))
        // No table declares a foreign key, so every foreign-key set in this method stays empty,
        // and the live table must have none for the check to pass.
        val _foreignKeysCallers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallers: MutableSet<TableInfo.Index> = mutableSetOf()
        // Index arguments are the name, whether it is unique, the columns in order, and each
        // column's sort order. All four have to agree with the CREATE INDEX statements; swapping
        // two columns in a composite index counts as a mismatch.
        _indicesCallers.add(TableInfo.Index("index_callers_name", false, listOf("name"),
            listOf("ASC")))
        _indicesCallers.add(TableInfo.Index("index_callers_phone", false, listOf("phone"),
            listOf("ASC")))
        _indicesCallers.add(TableInfo.Index("index_callers_isContact", false, listOf("isContact"),
            listOf("ASC")))
        _indicesCallers.add(TableInfo.Index("index_callers_isFavorite", false, listOf("isFavorite"),
            listOf("ASC")))
        _indicesCallers.add(TableInfo.Index("index_callers_isSpam", false, listOf("isSpam"),
            listOf("ASC")))
        _indicesCallers.add(TableInfo.Index("index_callers_totalCallsCount", false,
            listOf("totalCallsCount"), listOf("ASC")))
        _indicesCallers.add(TableInfo.Index("index_callers_isBlocked", false, listOf("isBlocked"),
            listOf("ASC")))
        _indicesCallers.add(TableInfo.Index("index_callers_tag", false, listOf("tag"),
            listOf("ASC")))
        _indicesCallers.add(TableInfo.Index("index_callers_isContact_isSpam_tag", false,
            listOf("isContact", "isSpam", "tag"), listOf("ASC", "ASC", "ASC")))
        _indicesCallers.add(TableInfo.Index("index_callers_isFavorite_favoriteOrder_name", false,
            listOf("isFavorite", "favoriteOrder", "name"), listOf("ASC", "ASC", "ASC")))
        _indicesCallers.add(TableInfo.Index("index_callers_isSpam_spamCount", false,
            listOf("isSpam", "spamCount"), listOf("ASC", "ASC")))
        // Bundles the expected columns, foreign keys and indices under the table name so one
        // equality check covers all three.
        val _infoCallers: TableInfo = TableInfo("callers", _columnsCallers, _foreignKeysCallers,
            _indicesCallers)
        val _existingCallers: TableInfo = read(connection, "callers")
        // Any difference in columns, foreign keys or indices makes this comparison false; an extra
        // index on the live table counts as a difference too.
        if (!_infoCallers.equals(_existingCallers)) {
          // The message names the table and the entity class it maps to, then prints the expected
          // description and the one found in the file, so a failed check shows both side by side.
          return ValidationResult(false, """
              |callers(com.example.data.model.CallerEntity).
              | Expected:
              |""".trimMargin() + _infoCallers + """
              |
              | Found:
              |""".trimMargin() + _existingCallers)
        }
        val _columnsCallLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCallLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsCallLogs.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, 1))
        _columnsCallLogs.put("callerName", TableInfo.Column("callerName", "TEXT", true, 0, null,
            1))
        _columnsCallLogs.put("callType", TableInfo.Column("callType", "TEXT", true, 0, null, 1))
        _columnsCallLogs.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        _columnsCallLogs.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER",
            true, 0, null, 1))
        _columnsCallLogs.put("isSpam", TableInfo.Column("isSpam", "INTEGER", true, 0, null, 1))
        _columnsCallLogs.put("spamCategory", TableInfo.Column("spamCategory", "TEXT", false, 0,
            null, 1))
        _columnsCallLogs.put("location", TableInfo.Column("location", "TEXT", true, 0, null, 1))
        _columnsCallLogs.put("tag", TableInfo.Column("tag", "TEXT", true, 0, null, 1))
        _columnsCallLogs.put("simSlot", TableInfo.Column("simSlot", "INTEGER", true, 0, null, 1))
        val _foreignKeysCallLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        // true marks this index as unique, matching CREATE UNIQUE INDEX for call_logs; a plain
        // index over the same columns would not compare equal.
        _indicesCallLogs.add(TableInfo.Index("index_call_logs_phone_timestamp_callType", true,
            listOf("phone", "timestamp", "callType"), listOf("ASC", "ASC", "ASC")))
        _indicesCallLogs.add(TableInfo.Index("index_call_logs_timestamp", false, listOf("timestamp"),
            listOf("ASC")))
        _indicesCallLogs.add(TableInfo.Index("index_call_logs_timestamp_id", false,
            listOf("timestamp", "id"), listOf("ASC", "ASC")))
        _indicesCallLogs.add(TableInfo.Index("index_call_logs_callType_timestamp", false,
            listOf("callType", "timestamp"), listOf("ASC", "ASC")))
        _indicesCallLogs.add(TableInfo.Index("index_call_logs_callType_timestamp_id", false,
            listOf("callType", "timestamp", "id"), listOf("ASC", "ASC", "ASC")))
        _indicesCallLogs.add(TableInfo.Index("index_call_logs_phone", false, listOf("phone"),
            listOf("ASC")))
        _indicesCallLogs.add(TableInfo.Index("index_call_logs_isSpam", false, listOf("isSpam"),
            listOf("ASC")))
        _indicesCallLogs.add(TableInfo.Index("index_call_logs_tag", false, listOf("tag"),
            listOf("ASC")))
        _indicesCallLogs.add(TableInfo.Index("index_call_logs_isSpam_timestamp_id", false,
            listOf("isSpam", "timestamp", "id"), listOf("ASC", "ASC", "ASC")))
        _indicesCallLogs.add(TableInfo.Index("index_call_logs_tag_timestamp_id", false,
            listOf("tag", "timestamp", "id"), listOf("ASC", "ASC", "ASC")))
        val _infoCallLogs: TableInfo = TableInfo("call_logs", _columnsCallLogs, _foreignKeysCallLogs,
            _indicesCallLogs)
        val _existingCallLogs: TableInfo = read(connection, "call_logs")
        if (!_infoCallLogs.equals(_existingCallLogs)) {
          return ValidationResult(false, """
              |call_logs(com.example.data.model.CallLogEntity).
              | Expected:
              |""".trimMargin() + _infoCallLogs + """
              |
              | Found:
              |""".trimMargin() + _existingCallLogs)
        }
        // spam_reports expects callerName as the only nullable column, plus two non-unique
        // indices.
        val _columnsSpamReports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSpamReports.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSpamReports.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, 1))
        _columnsSpamReports.put("callerName", TableInfo.Column("callerName", "TEXT", false, 0,
            null, 1))
        _columnsSpamReports.put("category", TableInfo.Column("category", "TEXT", true, 0, null, 1))
        _columnsSpamReports.put("comment", TableInfo.Column("comment", "TEXT", true, 0, null, 1))
        _columnsSpamReports.put("reporterName", TableInfo.Column("reporterName", "TEXT", true, 0,
            null, 1))
        _columnsSpamReports.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        val _foreignKeysSpamReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSpamReports: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSpamReports.add(TableInfo.Index("index_spam_reports_phone", false, listOf("phone"),
            listOf("ASC")))
        _indicesSpamReports.add(TableInfo.Index("index_spam_reports_timestamp", false,
            listOf("timestamp"), listOf("ASC")))
        val _infoSpamReports: TableInfo = TableInfo("spam_reports", _columnsSpamReports,
            _foreignKeysSpamReports, _indicesSpamReports)
        val _existingSpamReports: TableInfo = read(connection, "spam_reports")
        if (!_infoSpamReports.equals(_existingSpamReports)) {
          return ValidationResult(false, """
              |spam_reports(com.example.data.model.SpamReportEntity).
              | Expected:
              |""".trimMargin() + _infoSpamReports + """
              |
              | Found:
              |""".trimMargin() + _existingSpamReports)
        }
        // phone_comments expects seven NOT NULL columns and three single-column indices.
        val _columnsPhoneComments: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPhoneComments.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsPhoneComments.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, 1))
        _columnsPhoneComments.put("rating", TableInfo.Column("rating", "REAL", true, 0, null, 1))
        _columnsPhoneComments.put("comment", TableInfo.Column("comment", "TEXT", true, 0, null, 1))
        _columnsPhoneComments.put("authorName", TableInfo.Column("authorName", "TEXT", true, 0,
            null, 1))
        _columnsPhoneComments.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0,
            null, 1))
        _columnsPhoneComments.put("isVerifiedUser", TableInfo.Column("isVerifiedUser", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysPhoneComments: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPhoneComments: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPhoneComments.add(TableInfo.Index("index_phone_comments_phone", false,
            listOf("phone"), listOf("ASC")))
        _indicesPhoneComments.add(TableInfo.Index("index_phone_comments_authorName", false,
            listOf("authorName"), listOf("ASC")))
        _indicesPhoneComments.add(TableInfo.Index("index_phone_comments_timestamp", false,
            listOf("timestamp"), listOf("ASC")))
        val _infoPhoneComments: TableInfo = TableInfo("phone_comments", _columnsPhoneComments,
            _foreignKeysPhoneComments, _indicesPhoneComments)
        val _existingPhoneComments: TableInfo = read(connection, "phone_comments")
        if (!_infoPhoneComments.equals(_existingPhoneComments)) {
          return ValidationResult(false, """
              |phone_comments(com.example.data.model.PhoneCommentEntity).
              | Expected:
              |""".trimMargin() + _infoPhoneComments + """
              |
              | Found:
              |""".trimMargin() + _existingPhoneComments)
        }
        // sms_messages expects senderName as its only nullable column.
        val _columnsSmsMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSmsMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSmsMessages.put("address", TableInfo.Column("address", "TEXT", true, 0, null, 1))
        _columnsSmsMessages.put("body", TableInfo.Column("body", "TEXT", true, 0, null, 1))
        _columnsSmsMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        _columnsSmsMessages.put("isIncoming", TableInfo.Column("isIncoming", "INTEGER", true, 0,
            null, 1))
        _columnsSmsMessages.put("isRead", TableInfo.Column("isRead", "INTEGER", true, 0, null, 1))
        _columnsSmsMessages.put("senderName", TableInfo.Column("senderName", "TEXT", false, 0, null,
            1))
        _columnsSmsMessages.put("simSlot", TableInfo.Column("simSlot", "INTEGER", true, 0, null, 1))
        val _foreignKeysSmsMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSmsMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSmsMessages.add(TableInfo.Index("index_sms_messages_address", false,
            listOf("address"), listOf("ASC")))
        _indicesSmsMessages.add(TableInfo.Index("index_sms_messages_timestamp", false,
            listOf("timestamp"), listOf("ASC")))
        // This is the only unique index on sms_messages, and it mirrors the CREATE UNIQUE INDEX
        // statement.
        _indicesSmsMessages.add(TableInfo.Index("index_sms_messages_address_timestamp_isIncoming",
            true, listOf("address", "timestamp", "isIncoming"), listOf("ASC", "ASC", "ASC")))
        val _infoSmsMessages: TableInfo = TableInfo("sms_messages", _columnsSmsMessages,
            _foreignKeysSmsMessages, _indicesSmsMessages)
        val _existingSmsMessages: TableInfo = read(connection, "sms_messages")
        if (!_infoSmsMessages.equals(_existingSmsMessages)) {
          return ValidationResult(false, """
              |sms_messages(com.example.data.model.SmsEntity).
              | Expected:
              |""".trimMargin() + _infoSmsMessages + """
              |
              | Found:
              |""".trimMargin() + _existingSmsMessages)
        }
        // parental_links expects id at key position 1 and NOT NULL; whether SQLite fills ids
        // automatically has no bearing on the check.
        val _columnsParentalLinks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsParentalLinks.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsParentalLinks.put("role", TableInfo.Column("role", "TEXT", true, 0, null, 1))
        _columnsParentalLinks.put("groupCode", TableInfo.Column("groupCode", "TEXT", true, 0, null,
            1))
        _columnsParentalLinks.put("groupName", TableInfo.Column("groupName", "TEXT", true, 0, null,
            1))
        _columnsParentalLinks.put("parentName", TableInfo.Column("parentName", "TEXT", true, 0,
            null, 1))
        _columnsParentalLinks.put("parentPhone", TableInfo.Column("parentPhone", "TEXT", true, 0,
            null, 1))
        _columnsParentalLinks.put("memberName", TableInfo.Column("memberName", "TEXT", true, 0, null,
            1))
        _columnsParentalLinks.put("memberPhone", TableInfo.Column("memberPhone", "TEXT", true, 0,
            null, 1))
        _columnsParentalLinks.put("parentPin", TableInfo.Column("parentPin", "TEXT", true, 0, null,
            1))
        _columnsParentalLinks.put("isLocked", TableInfo.Column("isLocked", "INTEGER", true, 0, null,
            1))
        _columnsParentalLinks.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsParentalLinks.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysParentalLinks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesParentalLinks: MutableSet<TableInfo.Index> = mutableSetOf()
        // parental_links has no indices, so the expected index set is empty, and the live table
        // must carry no CREATE INDEX indices either.
        val _infoParentalLinks: TableInfo = TableInfo("parental_links", _columnsParentalLinks,
            _foreignKeysParentalLinks, _indicesParentalLinks)
        val _existingParentalLinks: TableInfo = read(connection, "parental_links")
        if (!_infoParentalLinks.equals(_existingParentalLinks)) {
          return ValidationResult(false, """
              |parental_links(com.example.data.model.ParentalLinkEntity).
              | Expected:
              |""".trimMargin() + _infoParentalLinks + """
              |
              | Found:
              |""".trimMargin() + _existingParentalLinks)
        }
        // family_members expects eleven NOT NULL columns, with latitude and longitude as REAL.
        val _columnsFamilyMembers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsFamilyMembers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsFamilyMembers.put("groupCode", TableInfo.Column("groupCode", "TEXT", true, 0, null,
            1))
        _columnsFamilyMembers.put("memberName", TableInfo.Column("memberName", "TEXT", true, 0, null,
            1))
        _columnsFamilyMembers.put("memberPhone", TableInfo.Column("memberPhone", "TEXT", true, 0,
            null, 1))
        _columnsFamilyMembers.put("role", TableInfo.Column("role", "TEXT", true, 0, null, 1))
        _columnsFamilyMembers.put("deviceName", TableInfo.Column("deviceName", "TEXT", true, 0, null,
            1))
        _columnsFamilyMembers.put("lastSyncTime", TableInfo.Column("lastSyncTime", "INTEGER", true,
            0, null, 1))
        _columnsFamilyMembers.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, 1))
        _columnsFamilyMembers.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null,
            1))
        _columnsFamilyMembers.put("addressText", TableInfo.Column("addressText", "TEXT", true, 0,
            null, 1))
        _columnsFamilyMembers.put("batteryLevel", TableInfo.Column("batteryLevel", "INTEGER", true,
            0, null, 1))
        val _foreignKeysFamilyMembers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesFamilyMembers: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesFamilyMembers.add(TableInfo.Index("index_family_members_groupCode", false,
            listOf("groupCode"), listOf("ASC")))
        _indicesFamilyMembers.add(TableInfo.Index("index_family_members_groupCode_memberPhone",
            false, listOf("groupCode", "memberPhone"), listOf("ASC", "ASC")))
        val _infoFamilyMembers: TableInfo = TableInfo("family_members", _columnsFamilyMembers,
            _foreignKeysFamilyMembers, _indicesFamilyMembers)
        val _existingFamilyMembers: TableInfo = read(connection, "family_members")
        if (!_infoFamilyMembers.equals(_existingFamilyMembers)) {
          return ValidationResult(false, """
              |family_members(com.example.data.model.FamilyMemberEntity).
              | Expected:
              |""".trimMargin() + _infoFamilyMembers + """
              |
              | Found:
              |""".trimMargin() + _existingFamilyMembers)
        }
        // call_alarms expects all 22 columns to be NOT NULL. A new entity column needs a matching
        // line here and an ALTER TABLE in a migration, or existing installs fail this check.
        val _columnsCallAlarms: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCallAlarms.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsCallAlarms.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsCallAlarms.put("contactName", TableInfo.Column("contactName", "TEXT", true, 0, null,
            1))
        _columnsCallAlarms.put("targetPhone", TableInfo.Column("targetPhone", "TEXT", true, 0, null,
            1))
        _columnsCallAlarms.put("hour", TableInfo.Column("hour", "INTEGER", true, 0, null, 1))
        _columnsCallAlarms.put("minute", TableInfo.Column("minute", "INTEGER", true, 0, null, 1))
        _columnsCallAlarms.put("repeatType", TableInfo.Column("repeatType", "TEXT", true, 0, null,
            1))
        _columnsCallAlarms.put("lookbackHours", TableInfo.Column("lookbackHours", "INTEGER", true,
            0, null, 1))
        _columnsCallAlarms.put("isEnabled", TableInfo.Column("isEnabled", "INTEGER", true, 0, null,
            1))
        _columnsCallAlarms.put("lastTriggeredDate", TableInfo.Column("lastTriggeredDate", "TEXT",
            true, 0, null, 1))
        _columnsCallAlarms.put("alarmType", TableInfo.Column("alarmType", "TEXT", true, 0, null, 1))
        _columnsCallAlarms.put("actionType", TableInfo.Column("actionType", "TEXT", true, 0, null,
            1))
        _columnsCallAlarms.put("targetDurationSec", TableInfo.Column("targetDurationSec", "INTEGER",
            true, 0, null, 1))
        _columnsCallAlarms.put("failsafeEnabled", TableInfo.Column("failsafeEnabled", "INTEGER",
            true, 0, null, 1))
        _columnsCallAlarms.put("referenceVideoPath", TableInfo.Column("referenceVideoPath", "TEXT",
            true, 0, null, 1))
        _columnsCallAlarms.put("referenceMotionSignature",
            TableInfo.Column("referenceMotionSignature", "TEXT", true, 0, null, 1))
        _columnsCallAlarms.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        _columnsCallAlarms.put("targetType", TableInfo.Column("targetType", "TEXT", true, 0, null,
            1))
        _columnsCallAlarms.put("targetDeviceId", TableInfo.Column("targetDeviceId", "TEXT", true, 0,
            null, 1))
        _columnsCallAlarms.put("targetRecipientName",
            TableInfo.Column("targetRecipientName", "TEXT", true, 0, null, 1))
        _columnsCallAlarms.put("taskNotes", TableInfo.Column("taskNotes", "TEXT", true, 0, null, 1))
        _columnsCallAlarms.put("priority", TableInfo.Column("priority", "TEXT", true, 0, null, 1))
        val _foreignKeysCallAlarms: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCallAlarms: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCallAlarms.add(TableInfo.Index("index_call_alarms_isEnabled", false,
            listOf("isEnabled"), listOf("ASC")))
        _indicesCallAlarms.add(TableInfo.Index("index_call_alarms_alarmType", false,
            listOf("alarmType"), listOf("ASC")))
        val _infoCallAlarms: TableInfo = TableInfo("call_alarms", _columnsCallAlarms,
            _foreignKeysCallAlarms, _indicesCallAlarms)
        val _existingCallAlarms: TableInfo = read(connection, "call_alarms")
        if (!_infoCallAlarms.equals(_existingCallAlarms)) {
          return ValidationResult(false, """
              |call_alarms(com.example.data.model.CallAlarmEntity).
              | Expected:
              |""".trimMargin() + _infoCallAlarms + """
              |
              | Found:
              |""".trimMargin() + _existingCallAlarms)
        }
        // whatsapp_calls expects nine NOT NULL columns and five non-unique indices.
        val _columnsWhatsappCalls: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWhatsappCalls.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsWhatsappCalls.put("callerName", TableInfo.Column("callerName", "TEXT", true, 0, null,
            1))
        _columnsWhatsappCalls.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, 1))
        _columnsWhatsappCalls.put("callType", TableInfo.Column("callType", "TEXT", true, 0, null, 1))
        _columnsWhatsappCalls.put("isVideo", TableInfo.Column("isVideo", "INTEGER", true, 0, null,
            1))
        _columnsWhatsappCalls.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER",
            true, 0, null, 1))
        _columnsWhatsappCalls.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        _columnsWhatsappCalls.put("isSynced", TableInfo.Column("isSynced", "INTEGER", true, 0, null,
            1))
        _columnsWhatsappCalls.put("channel", TableInfo.Column("channel", "TEXT", true, 0, null, 1))
        val _foreignKeysWhatsappCalls: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWhatsappCalls: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWhatsappCalls.add(TableInfo.Index("index_whatsapp_calls_timestamp", false,
            listOf("timestamp"), listOf("ASC")))
        _indicesWhatsappCalls.add(TableInfo.Index("index_whatsapp_calls_channel_timestamp", false,
            listOf("channel", "timestamp"), listOf("ASC", "ASC")))
        _indicesWhatsappCalls.add(TableInfo.Index("index_whatsapp_calls_isSynced", false,
            listOf("isSynced"), listOf("ASC")))
        _indicesWhatsappCalls.add(TableInfo.Index("index_whatsapp_calls_callerName", false,
            listOf("callerName"), listOf("ASC")))
        _indicesWhatsappCalls.add(TableInfo.Index("index_whatsapp_calls_isSynced_timestamp", false,
            listOf("isSynced", "timestamp"), listOf("ASC", "ASC")))
        val _infoWhatsappCalls: TableInfo = TableInfo("whatsapp_calls", _columnsWhatsappCalls,
            _foreignKeysWhatsappCalls, _indicesWhatsappCalls)
        val _existingWhatsappCalls: TableInfo = read(connection, "whatsapp_calls")
        if (!_infoWhatsappCalls.equals(_existingWhatsappCalls)) {
          return ValidationResult(false, """
              |whatsapp_calls(com.example.data.model.WhatsAppCallEntity).
              | Expected:
              |""".trimMargin() + _infoWhatsappCalls + """
              |
              | Found:
              |""".trimMargin() + _existingWhatsappCalls)
        }
        // business_contacts expects 38 NOT NULL columns with phone as the key.
        val _columnsBusinessContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // phone has primary key position 1, matching PRIMARY KEY(phone) in CREATE TABLE.
        _columnsBusinessContacts.put("phone", TableInfo.Column("phone", "TEXT", true, 1, null, 1))
        _columnsBusinessContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsBusinessContacts.put("company", TableInfo.Column("company", "TEXT", true, 0, null, 1))
        _columnsBusinessContacts.put("role", TableInfo.Column("role", "TEXT", true, 0, null, 1))
        _columnsBusinessContacts.put("email", TableInfo.Column("email", "TEXT", true, 0, null, 1))
        _columnsBusinessContacts.put("isLead", TableInfo.Column("isLead", "INTEGER", true, 0, null,
            1))
        _columnsBusinessContacts.put("isBusinessContact", TableInfo.Column("isBusinessContact",
            "INTEGER", true, 0, null, 1))
        _columnsBusinessContacts.put("leadStatus", TableInfo.Column("leadStatus", "TEXT", true, 0,
            null, 1))
        _columnsBusinessContacts.put("leadValue", TableInfo.Column("leadValue", "REAL", true, 0, null,
            1))
        _columnsBusinessContacts.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, 1))
        _columnsBusinessContacts.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, 1))
        _columnsBusinessContacts.put("whatsappInboxCode", TableInfo.Column("whatsappInboxCode",
            "TEXT", true, 0, null, 1))
        _columnsBusinessContacts.put("lastContactedTimestamp",
            TableInfo.Column("lastContactedTimestamp", "INTEGER", true, 0, null, 1))
        _columnsBusinessContacts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsBusinessContacts.put("dealTitle", TableInfo.Column("dealTitle", "TEXT", true, 0, null,
            1))
        _columnsBusinessContacts.put("quotationNumber", TableInfo.Column("quotationNumber", "TEXT",
            true, 0, null, 1))
        _columnsBusinessContacts.put("quotationAmount", TableInfo.Column("quotationAmount", "REAL",
            true, 0, null, 1))
        _columnsBusinessContacts.put("quotationNotes", TableInfo.Column("quotationNotes", "TEXT",
            true, 0, null, 1))
        _columnsBusinessContacts.put("quotationSentTimestamp",
            TableInfo.Column("quotationSentTimestamp", "INTEGER", true, 0, null, 1))
        _columnsBusinessContacts.put("closedDealAmount", TableInfo.Column("closedDealAmount", "REAL",
            true, 0, null, 1))
        _columnsBusinessContacts.put("advancePaidAmount", TableInfo.Column("advancePaidAmount",
            "REAL", true, 0, null, 1))
        _columnsBusinessContacts.put("dealClosedTimestamp",
            TableInfo.Column("dealClosedTimestamp", "INTEGER", true, 0, null, 1))
        _columnsBusinessContacts.put("projectScope", TableInfo.Column("projectScope", "TEXT", true, 0,
            null, 1))
        _columnsBusinessContacts.put("deliveryDeadline", TableInfo.Column("deliveryDeadline", "TEXT",
            true, 0, null, 1))
        _columnsBusinessContacts.put("deliveryDocketNo", TableInfo.Column("deliveryDocketNo", "TEXT",
            true, 0, null, 1))
        _columnsBusinessContacts.put("deliveryNotes", TableInfo.Column("deliveryNotes", "TEXT", true,
            0, null, 1))
        _columnsBusinessContacts.put("deliveredTimestamp",
            TableInfo.Column("deliveredTimestamp", "INTEGER", true, 0, null, 1))
        _columnsBusinessContacts.put("deliveryStatus", TableInfo.Column("deliveryStatus", "TEXT",
            true, 0, null, 1))
        _columnsBusinessContacts.put("isAmcClient", TableInfo.Column("isAmcClient", "INTEGER", true,
            0, null, 1))
        _columnsBusinessContacts.put("amcStartDate", TableInfo.Column("amcStartDate", "TEXT", true, 0,
            null, 1))
        _columnsBusinessContacts.put("amcRenewalDate", TableInfo.Column("amcRenewalDate", "TEXT",
            true, 0, null, 1))
        _columnsBusinessContacts.put("amcAnnualFee", TableInfo.Column("amcAnnualFee", "REAL", true, 0,
            null, 1))
        _columnsBusinessContacts.put("amcServiceTerms", TableInfo.Column("amcServiceTerms", "TEXT",
            true, 0, null, 1))
        _columnsBusinessContacts.put("amcStatus", TableInfo.Column("amcStatus", "TEXT", true, 0, null,
            1))
        _columnsBusinessContacts.put("amcNotes", TableInfo.Column("amcNotes", "TEXT", true, 0, null,
            1))
        _columnsBusinessContacts.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0,
            null, 1))
        _columnsBusinessContacts.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", true, 0,
            null, 1))
        _columnsBusinessContacts.put("crmUniqueId", TableInfo.Column("crmUniqueId", "TEXT", true, 0,
            null, 1))
        val _foreignKeysBusinessContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBusinessContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBusinessContacts.add(TableInfo.Index("index_business_contacts_isDeleted", false,
            listOf("isDeleted"), listOf("ASC")))
        _indicesBusinessContacts.add(TableInfo.Index("index_business_contacts_tags", false,
            listOf("tags"), listOf("ASC")))
        _indicesBusinessContacts.add(TableInfo.Index("index_business_contacts_leadStatus", false,
            listOf("leadStatus"), listOf("ASC")))
        _indicesBusinessContacts.add(TableInfo.Index("index_business_contacts_isDeleted_lastContactedTimestamp",
            false, listOf("isDeleted", "lastContactedTimestamp"), listOf("ASC", "ASC")))
        _indicesBusinessContacts.add(TableInfo.Index("index_business_contacts_isLead", false,
            listOf("isLead"), listOf("ASC")))
        _indicesBusinessContacts.add(TableInfo.Index("index_business_contacts_isDeleted_deletedAt",
            false, listOf("isDeleted", "deletedAt"), listOf("ASC", "ASC")))
        val _infoBusinessContacts: TableInfo = TableInfo("business_contacts",
            _columnsBusinessContacts, _foreignKeysBusinessContacts, _indicesBusinessContacts)
        val _existingBusinessContacts: TableInfo = read(connection, "business_contacts")
        if (!_infoBusinessContacts.equals(_existingBusinessContacts)) {
          return ValidationResult(false, """
              |business_contacts(com.example.data.model.BusinessContactEntity).
              | Expected:
              |""".trimMargin() + _infoBusinessContacts + """
              |
              | Found:
              |""".trimMargin() + _existingBusinessContacts)
        }
        // marketing_templates expects fifteen NOT NULL columns.
        val _columnsMarketingTemplates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMarketingTemplates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMarketingTemplates.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsMarketingTemplates.put("displayName", TableInfo.Column("displayName", "TEXT", true, 0,
            null, 1))
        _columnsMarketingTemplates.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            1))
        _columnsMarketingTemplates.put("channel", TableInfo.Column("channel", "TEXT", true, 0, null,
            1))
        _columnsMarketingTemplates.put("bodyText", TableInfo.Column("bodyText", "TEXT", true, 0, null,
            1))
        _columnsMarketingTemplates.put("headerType", TableInfo.Column("headerType", "TEXT", true, 0,
            null, 1))
        _columnsMarketingTemplates.put("headerContent", TableInfo.Column("headerContent", "TEXT",
            true, 0, null, 1))
        _columnsMarketingTemplates.put("footerText", TableInfo.Column("footerText", "TEXT", true, 0,
            null, 1))
        _columnsMarketingTemplates.put("sampleVariables",
            TableInfo.Column("sampleVariables", "TEXT", true, 0, null, 1))
        _columnsMarketingTemplates.put("buttonsJson", TableInfo.Column("buttonsJson", "TEXT", true, 0,
            null, 1))
        _columnsMarketingTemplates.put("language", TableInfo.Column("language", "TEXT", true, 0, null,
            1))
        _columnsMarketingTemplates.put("isApproved", TableInfo.Column("isApproved", "INTEGER", true,
            0, null, 1))
        _columnsMarketingTemplates.put("whatsappTemplateId", TableInfo.Column("whatsappTemplateId",
            "TEXT", true, 0, null, 1))
        _columnsMarketingTemplates.put("createdTimestamp", TableInfo.Column("createdTimestamp",
            "INTEGER", true, 0, null, 1))
        val _foreignKeysMarketingTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMarketingTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique, matching the CREATE UNIQUE INDEX on name.
        _indicesMarketingTemplates.add(TableInfo.Index("index_marketing_templates_name", true,
            listOf("name"), listOf("ASC")))
        _indicesMarketingTemplates.add(TableInfo.Index("index_marketing_templates_channel", false,
            listOf("channel"), listOf("ASC")))
        _indicesMarketingTemplates.add(TableInfo.Index("index_marketing_templates_category", false,
            listOf("category"), listOf("ASC")))
        val _infoMarketingTemplates: TableInfo = TableInfo("marketing_templates",
            _columnsMarketingTemplates, _foreignKeysMarketingTemplates,
            _indicesMarketingTemplates)
        val _existingMarketingTemplates: TableInfo = read(connection, "marketing_templates")
        if (!_infoMarketingTemplates.equals(_existingMarketingTemplates)) {
          return ValidationResult(false, """
              |marketing_templates(com.example.data.model.MarketingTemplateEntity).
              | Expected:
              |""".trimMargin() + _infoMarketingTemplates + """
              |
              | Found:
              |""".trimMargin() + _existingMarketingTemplates)
        }
        // whatsapp_business_messages expects eleven NOT NULL columns, and none of its three
        // indices is unique.
        val _columnsWhatsappBusinessMessages: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsWhatsappBusinessMessages.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            1))
        _columnsWhatsappBusinessMessages.put("wamid", TableInfo.Column("wamid", "TEXT", true, 0, null,
            1))
        _columnsWhatsappBusinessMessages.put("phoneNumber", TableInfo.Column("phoneNumber", "TEXT",
            true, 0, null, 1))
        _columnsWhatsappBusinessMessages.put("contactName", TableInfo.Column("contactName", "TEXT",
            true, 0, null, 1))
        _columnsWhatsappBusinessMessages.put("messageBody", TableInfo.Column("messageBody", "TEXT",
            true, 0, null, 1))
        _columnsWhatsappBusinessMessages.put("direction", TableInfo.Column("direction", "TEXT", true,
            0, null, 1))
        _columnsWhatsappBusinessMessages.put("status", TableInfo.Column("status", "TEXT", true, 0,
            null, 1))
        _columnsWhatsappBusinessMessages.put("timestamp", TableInfo.Column("timestamp", "INTEGER",
            true, 0, null, 1))
        _columnsWhatsappBusinessMessages.put("templateName", TableInfo.Column("templateName", "TEXT",
            true, 0, null, 1))
        _columnsWhatsappBusinessMessages.put("mediaUrl", TableInfo.Column("mediaUrl", "TEXT", true, 0,
            null, 1))
        _columnsWhatsappBusinessMessages.put("channel", TableInfo.Column("channel", "TEXT", true, 0,
            null, 1))
        val _foreignKeysWhatsappBusinessMessages: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesWhatsappBusinessMessages: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesWhatsappBusinessMessages.add(TableInfo.Index("index_whatsapp_business_messages_phoneNumber_timestamp",
            false, listOf("phoneNumber", "timestamp"), listOf("ASC", "ASC")))
        _indicesWhatsappBusinessMessages.add(TableInfo.Index("index_whatsapp_business_messages_wamid",
            false, listOf("wamid"), listOf("ASC")))
        _indicesWhatsappBusinessMessages.add(TableInfo.Index("index_whatsapp_business_messages_status",
            false, listOf("status"), listOf("ASC")))
        val _infoWhatsappBusinessMessages: TableInfo = TableInfo("whatsapp_business_messages",
            _columnsWhatsappBusinessMessages, _foreignKeysWhatsappBusinessMessages,
            _indicesWhatsappBusinessMessages)
        val _existingWhatsappBusinessMessages: TableInfo = read(connection,
            "whatsapp_business_messages")
        if (!_infoWhatsappBusinessMessages.equals(_existingWhatsappBusinessMessages)) {
          return ValidationResult(false, """
              |whatsapp_business_messages(com.example.data.model.WhatsAppBusinessMessageEntity).
              | Expected:
              |""".trimMargin() + _infoWhatsappBusinessMessages + """
              |
              | Found:
              |""".trimMargin() + _existingWhatsappBusinessMessages)
        }
        // contact_tags expects seven NOT NULL columns.
        val _columnsContactTags: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsContactTags.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsContactTags.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsContactTags.put("type", TableInfo.Column("type", "TEXT", true, 0, null, 1))
        _columnsContactTags.put("colorHex", TableInfo.Column("colorHex", "TEXT", true, 0, null, 1))
        _columnsContactTags.put("description", TableInfo.Column("description", "TEXT", true, 0, null,
            1))
        _columnsContactTags.put("isSystemDefault", TableInfo.Column("isSystemDefault", "INTEGER",
            true, 0, null, 1))
        _columnsContactTags.put("createdTimestamp", TableInfo.Column("createdTimestamp", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysContactTags: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesContactTags: MutableSet<TableInfo.Index> = mutableSetOf()
        // Unique over name and type in that order; reversing the column list would not match the
        // live index.
        _indicesContactTags.add(TableInfo.Index("index_contact_tags_name_type", true,
            listOf("name", "type"), listOf("ASC", "ASC")))
        _indicesContactTags.add(TableInfo.Index("index_contact_tags_type", false, listOf("type"),
            listOf("ASC")))
        val _infoContactTags: TableInfo = TableInfo("contact_tags", _columnsContactTags,
            _foreignKeysContactTags, _indicesContactTags)
        val _existingContactTags: TableInfo = read(connection, "contact_tags")
        if (!_infoContactTags.equals(_existingContactTags)) {
          return ValidationResult(false, """
              |contact_tags(com.example.data.model.ContactTagEntity).
              | Expected:
              |""".trimMargin() + _infoContactTags + """
              |
              | Found:
              |""".trimMargin() + _existingContactTags)
        }
        // staff_devices expects 28 NOT NULL columns.
        val _columnsStaffDevices: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // deviceId, a text column, is the primary key at position 1.
        _columnsStaffDevices.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 1, null, 1))
        _columnsStaffDevices.put("staffName", TableInfo.Column("staffName", "TEXT", true, 0, null, 1))
        _columnsStaffDevices.put("staffPhone", TableInfo.Column("staffPhone", "TEXT", true, 0, null,
            1))
        _columnsStaffDevices.put("department", TableInfo.Column("department", "TEXT", true, 0, null,
            1))
        _columnsStaffDevices.put("role", TableInfo.Column("role", "TEXT", true, 0, null, 1))
        _columnsStaffDevices.put("pairingCode", TableInfo.Column("pairingCode", "TEXT", true, 0, null,
            1))
        _columnsStaffDevices.put("pairingStatus", TableInfo.Column("pairingStatus", "TEXT", true, 0,
            null, 1))
        _columnsStaffDevices.put("lastSyncTimestamp", TableInfo.Column("lastSyncTimestamp", "INTEGER",
            true, 0, null, 1))
        _columnsStaffDevices.put("deviceModel", TableInfo.Column("deviceModel", "TEXT", true, 0, null,
            1))
        _columnsStaffDevices.put("batteryLevel", TableInfo.Column("batteryLevel", "INTEGER", true, 0,
            null, 1))
        _columnsStaffDevices.put("totalCallsToday", TableInfo.Column("totalCallsToday", "INTEGER",
            true, 0, null, 1))
        _columnsStaffDevices.put("totalTalkTimeSeconds", TableInfo.Column("totalTalkTimeSeconds",
            "INTEGER", true, 0, null, 1))
        _columnsStaffDevices.put("leadsGenerated", TableInfo.Column("leadsGenerated", "INTEGER", true,
            0, null, 1))
        _columnsStaffDevices.put("isOnline", TableInfo.Column("isOnline", "INTEGER", true, 0, null,
            1))
        _columnsStaffDevices.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        _columnsStaffDevices.put("monthlySalesTarget", TableInfo.Column("monthlySalesTarget", "REAL",
            true, 0, null, 1))
        _columnsStaffDevices.put("monthlySalesAchieved",
            TableInfo.Column("monthlySalesAchieved", "REAL", true, 0, null, 1))
        _columnsStaffDevices.put("targetDealsCount", TableInfo.Column("targetDealsCount", "INTEGER",
            true, 0, null, 1))
        _columnsStaffDevices.put("achievedDealsCount", TableInfo.Column("achievedDealsCount",
            "INTEGER", true, 0, null, 1))
        _columnsStaffDevices.put("commissionRatePercent",
            TableInfo.Column("commissionRatePercent", "REAL", true, 0, null, 1))
        _columnsStaffDevices.put("calculatedIncentive", TableInfo.Column("calculatedIncentive", "REAL",
            true, 0, null, 1))
        _columnsStaffDevices.put("incentiveStatus", TableInfo.Column("incentiveStatus", "TEXT", true,
            0, null, 1))
        _columnsStaffDevices.put("targetMonth", TableInfo.Column("targetMonth", "TEXT", true, 0, null,
            1))
        _columnsStaffDevices.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, 1))
        _columnsStaffDevices.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, 1))
        _columnsStaffDevices.put("accuracy", TableInfo.Column("accuracy", "REAL", true, 0, null, 1))
        _columnsStaffDevices.put("locationAddress", TableInfo.Column("locationAddress", "TEXT", true,
            0, null, 1))
        _columnsStaffDevices.put("locationTimestamp", TableInfo.Column("locationTimestamp", "INTEGER",
            true, 0, null, 1))
        val _foreignKeysStaffDevices: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStaffDevices: MutableSet<TableInfo.Index> = mutableSetOf()
        // Built with an empty index set, matching the absence of any CREATE INDEX for
        // staff_devices.
        val _infoStaffDevices: TableInfo = TableInfo("staff_devices", _columnsStaffDevices,
            _foreignKeysStaffDevices, _indicesStaffDevices)
        val _existingStaffDevices: TableInfo = read(connection, "staff_devices")
        if (!_infoStaffDevices.equals(_existingStaffDevices)) {
          return ValidationResult(false, """
              |staff_devices(com.example.data.model.StaffDeviceEntity).
              | Expected:
              |""".trimMargin() + _infoStaffDevices + """
              |
              | Found:
              |""".trimMargin() + _existingStaffDevices)
        }
        // staff_call_logs expects fourteen NOT NULL columns, with deviceId as plain text and no
        // foreign key.
        val _columnsStaffCallLogs: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsStaffCallLogs.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsStaffCallLogs.put("deviceId", TableInfo.Column("deviceId", "TEXT", true, 0, null, 1))
        _columnsStaffCallLogs.put("staffName", TableInfo.Column("staffName", "TEXT", true, 0, null, 1))
        _columnsStaffCallLogs.put("staffPhone", TableInfo.Column("staffPhone", "TEXT", true, 0, null,
            1))
        _columnsStaffCallLogs.put("customerName", TableInfo.Column("customerName", "TEXT", true, 0,
            null, 1))
        _columnsStaffCallLogs.put("customerPhone", TableInfo.Column("customerPhone", "TEXT", true, 0,
            null, 1))
        _columnsStaffCallLogs.put("callType", TableInfo.Column("callType", "TEXT", true, 0, null, 1))
        _columnsStaffCallLogs.put("durationSeconds", TableInfo.Column("durationSeconds", "INTEGER",
            true, 0, null, 1))
        _columnsStaffCallLogs.put("timestamp", TableInfo.Column("timestamp", "INTEGER", true, 0, null,
            1))
        _columnsStaffCallLogs.put("simSlot", TableInfo.Column("simSlot", "INTEGER", true, 0, null, 1))
        _columnsStaffCallLogs.put("leadStatus", TableInfo.Column("leadStatus", "TEXT", true, 0, null,
            1))
        _columnsStaffCallLogs.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, 1))
        _columnsStaffCallLogs.put("recordingPath", TableInfo.Column("recordingPath", "TEXT", true, 0,
            null, 1))
        _columnsStaffCallLogs.put("syncedAt", TableInfo.Column("syncedAt", "INTEGER", true, 0, null,
            1))
        val _foreignKeysStaffCallLogs: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesStaffCallLogs: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesStaffCallLogs.add(TableInfo.Index("index_staff_call_logs_deviceId_timestamp", false,
            listOf("deviceId", "timestamp"), listOf("ASC", "ASC")))
        _indicesStaffCallLogs.add(TableInfo.Index("index_staff_call_logs_timestamp", false,
            listOf("timestamp"), listOf("ASC")))
        val _infoStaffCallLogs: TableInfo = TableInfo("staff_call_logs", _columnsStaffCallLogs,
            _foreignKeysStaffCallLogs, _indicesStaffCallLogs)
        val _existingStaffCallLogs: TableInfo = read(connection, "staff_call_logs")
        if (!_infoStaffCallLogs.equals(_existingStaffCallLogs)) {
          return ValidationResult(false, """
              |staff_call_logs(com.example.data.model.StaffCallLogEntity).
              | Expected:
              |""".trimMargin() + _infoStaffCallLogs + """
              |
              | Found:
              |""".trimMargin() + _existingStaffCallLogs)
        }
        // personal_chats expects nine NOT NULL columns, including the derived peerPhone.
        val _columnsPersonalChats: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPersonalChats.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsPersonalChats.put("senderPhone", TableInfo.Column("senderPhone", "TEXT", true, 0,
            null, 1))
        _columnsPersonalChats.put("recipientPhone", TableInfo.Column("recipientPhone", "TEXT", true,
            0, null, 1))
        _columnsPersonalChats.put("peerPhone", TableInfo.Column("peerPhone", "TEXT", true, 0, null,
            1))
        _columnsPersonalChats.put("senderName", TableInfo.Column("senderName", "TEXT", true, 0, null,
            1))
        _columnsPersonalChats.put("messageText", TableInfo.Column("messageText", "TEXT", true, 0, null,
            1))
        _columnsPersonalChats.put("isIncoming", TableInfo.Column("isIncoming", "INTEGER", true, 0,
            null, 1))
        _columnsPersonalChats.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsPersonalChats.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null,
            1))
        val _foreignKeysPersonalChats: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPersonalChats: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPersonalChats.add(TableInfo.Index("index_personal_chats_peerPhone_createdAt", false,
            listOf("peerPhone", "createdAt"), listOf("ASC", "ASC")))
        _indicesPersonalChats.add(TableInfo.Index("index_personal_chats_isIncoming", false,
            listOf("isIncoming"), listOf("ASC")))
        val _infoPersonalChats: TableInfo = TableInfo("personal_chats", _columnsPersonalChats,
            _foreignKeysPersonalChats, _indicesPersonalChats)
        val _existingPersonalChats: TableInfo = read(connection, "personal_chats")
        if (!_infoPersonalChats.equals(_existingPersonalChats)) {
          return ValidationResult(false, """
              |personal_chats(com.example.data.model.PersonalChatMessageEntity).
              | Expected:
              |""".trimMargin() + _infoPersonalChats + """
              |
              | Found:
              |""".trimMargin() + _existingPersonalChats)
        }
        // business_enquiries expects nineteen columns, all NOT NULL except callLogId.
        val _columnsBusinessEnquiries: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsBusinessEnquiries.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsBusinessEnquiries.put("enquiryNumber", TableInfo.Column("enquiryNumber", "TEXT", true,
            0, null, 1))
        _columnsBusinessEnquiries.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, 1))
        _columnsBusinessEnquiries.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsBusinessEnquiries.put("company", TableInfo.Column("company", "TEXT", true, 0, null, 1))
        _columnsBusinessEnquiries.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsBusinessEnquiries.put("requirement", TableInfo.Column("requirement", "TEXT", true, 0,
            null, 1))
        _columnsBusinessEnquiries.put("budget", TableInfo.Column("budget", "REAL", true, 0, null, 1))
        _columnsBusinessEnquiries.put("status", TableInfo.Column("status", "TEXT", true, 0, null, 1))
        _columnsBusinessEnquiries.put("source", TableInfo.Column("source", "TEXT", true, 0, null, 1))
        // false here matches callLogId being the only business_enquiries column declared without
        // NOT NULL.
        _columnsBusinessEnquiries.put("callLogId", TableInfo.Column("callLogId", "INTEGER", false, 0,
            null, 1))
        _columnsBusinessEnquiries.put("quotationNumber", TableInfo.Column("quotationNumber", "TEXT",
            true, 0, null, 1))
        _columnsBusinessEnquiries.put("quotationAmount", TableInfo.Column("quotationAmount", "REAL",
            true, 0, null, 1))
        _columnsBusinessEnquiries.put("quotationNotes", TableInfo.Column("quotationNotes", "TEXT",
            true, 0, null, 1))
        _columnsBusinessEnquiries.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, 1))
        _columnsBusinessEnquiries.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsBusinessEnquiries.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, 1))
        _columnsBusinessEnquiries.put("isDeleted", TableInfo.Column("isDeleted", "INTEGER", true, 0,
            null, 1))
        _columnsBusinessEnquiries.put("deletedAt", TableInfo.Column("deletedAt", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysBusinessEnquiries: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesBusinessEnquiries: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesBusinessEnquiries.add(TableInfo.Index("index_business_enquiries_isDeleted", false,
            listOf("isDeleted"), listOf("ASC")))
        _indicesBusinessEnquiries.add(TableInfo.Index("index_business_enquiries_phone", false,
            listOf("phone"), listOf("ASC")))
        _indicesBusinessEnquiries.add(TableInfo.Index("index_business_enquiries_status", false,
            listOf("status"), listOf("ASC")))
        _indicesBusinessEnquiries.add(TableInfo.Index("index_business_enquiries_createdAt", false,
            listOf("createdAt"), listOf("ASC")))
        _indicesBusinessEnquiries.add(TableInfo.Index("index_business_enquiries_isDeleted_createdAt",
            false, listOf("isDeleted", "createdAt"), listOf("ASC", "ASC")))
        val _infoBusinessEnquiries: TableInfo = TableInfo("business_enquiries",
            _columnsBusinessEnquiries, _foreignKeysBusinessEnquiries, _indicesBusinessEnquiries)
        val _existingBusinessEnquiries: TableInfo = read(connection, "business_enquiries")
        if (!_infoBusinessEnquiries.equals(_existingBusinessEnquiries)) {
          return ValidationResult(false, """
              |business_enquiries(com.example.data.model.EnquiryEntity).
              | Expected:
              |""".trimMargin() + _infoBusinessEnquiries + """
              |
              | Found:
              |""".trimMargin() + _existingBusinessEnquiries)
        }
        // networking_contacts expects twelve NOT NULL columns with id as the key.
        val _columnsNetworkingContacts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNetworkingContacts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsNetworkingContacts.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, 1))
        _columnsNetworkingContacts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsNetworkingContacts.put("company", TableInfo.Column("company", "TEXT", true, 0, null,
            1))
        _columnsNetworkingContacts.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            1))
        _columnsNetworkingContacts.put("serviceOrProduct",
            TableInfo.Column("serviceOrProduct", "TEXT", true, 0, null, 1))
        _columnsNetworkingContacts.put("email", TableInfo.Column("email", "TEXT", true, 0, null, 1))
        _columnsNetworkingContacts.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, 1))
        _columnsNetworkingContacts.put("tags", TableInfo.Column("tags", "TEXT", true, 0, null, 1))
        _columnsNetworkingContacts.put("rating", TableInfo.Column("rating", "REAL", true, 0, null, 1))
        _columnsNetworkingContacts.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsNetworkingContacts.put("lastContactedTimestamp",
            TableInfo.Column("lastContactedTimestamp", "INTEGER", true, 0, null, 1))
        val _foreignKeysNetworkingContacts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNetworkingContacts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesNetworkingContacts.add(TableInfo.Index("index_networking_contacts_phone", false,
            listOf("phone"), listOf("ASC")))
        _indicesNetworkingContacts.add(TableInfo.Index("index_networking_contacts_category", false,
            listOf("category"), listOf("ASC")))
        _indicesNetworkingContacts.add(TableInfo.Index("index_networking_contacts_lastContactedTimestamp",
            false, listOf("lastContactedTimestamp"), listOf("ASC")))
        val _infoNetworkingContacts: TableInfo = TableInfo("networking_contacts",
            _columnsNetworkingContacts, _foreignKeysNetworkingContacts, _indicesNetworkingContacts)
        val _existingNetworkingContacts: TableInfo = read(connection, "networking_contacts")
        if (!_infoNetworkingContacts.equals(_existingNetworkingContacts)) {
          return ValidationResult(false, """
              |networking_contacts(com.example.data.model.NetworkingContactEntity).
              | Expected:
              |""".trimMargin() + _infoNetworkingContacts + """
              |
              | Found:
              |""".trimMargin() + _existingNetworkingContacts)
        }
        // sign_in_attempts expects eight columns, all NOT NULL except photoPath.
        val _columnsSignInAttempts: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSignInAttempts.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsSignInAttempts.put("happenedAt", TableInfo.Column("happenedAt", "INTEGER", true, 0,
            null, 1))
        _columnsSignInAttempts.put("identifier", TableInfo.Column("identifier", "TEXT", true, 0, null,
            1))
        _columnsSignInAttempts.put("identifierKind", TableInfo.Column("identifierKind", "TEXT", true,
            0, null, 1))
        _columnsSignInAttempts.put("succeeded", TableInfo.Column("succeeded", "INTEGER", true, 0,
            null, 1))
        _columnsSignInAttempts.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, 1))
        // photoPath is expected to be nullable, while photoNote, which follows, is not.
        _columnsSignInAttempts.put("photoPath", TableInfo.Column("photoPath", "TEXT", false, 0, null,
            1))
        _columnsSignInAttempts.put("photoNote", TableInfo.Column("photoNote", "TEXT", true, 0, null,
            1))
        val _foreignKeysSignInAttempts: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSignInAttempts: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSignInAttempts.add(TableInfo.Index("index_sign_in_attempts_happenedAt", false,
            listOf("happenedAt"), listOf("ASC")))
        _indicesSignInAttempts.add(TableInfo.Index("index_sign_in_attempts_succeeded", false,
            listOf("succeeded"), listOf("ASC")))
        val _infoSignInAttempts: TableInfo = TableInfo("sign_in_attempts", _columnsSignInAttempts,
            _foreignKeysSignInAttempts, _indicesSignInAttempts)
        val _existingSignInAttempts: TableInfo = read(connection, "sign_in_attempts")
        if (!_infoSignInAttempts.equals(_existingSignInAttempts)) {
          return ValidationResult(false, """
              |sign_in_attempts(com.example.data.model.SignInAttemptEntity).
              | Expected:
              |""".trimMargin() + _infoSignInAttempts + """
              |
              | Found:
              |""".trimMargin() + _existingSignInAttempts)
        }
        // message_templates expects seven columns and no indices.
        val _columnsMessageTemplates: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsMessageTemplates.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsMessageTemplates.put("title", TableInfo.Column("title", "TEXT", true, 0, null, 1))
        _columnsMessageTemplates.put("body", TableInfo.Column("body", "TEXT", true, 0, null, 1))
        // imagePath is the only nullable column expected in message_templates.
        _columnsMessageTemplates.put("imagePath", TableInfo.Column("imagePath", "TEXT", false, 0,
            null, 1))
        _columnsMessageTemplates.put("category", TableInfo.Column("category", "TEXT", true, 0, null,
            1))
        _columnsMessageTemplates.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0,
            null, 1))
        _columnsMessageTemplates.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0,
            null, 1))
        val _foreignKeysMessageTemplates: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMessageTemplates: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoMessageTemplates: TableInfo = TableInfo("message_templates",
            _columnsMessageTemplates, _foreignKeysMessageTemplates, _indicesMessageTemplates)
        val _existingMessageTemplates: TableInfo = read(connection, "message_templates")
        if (!_infoMessageTemplates.equals(_existingMessageTemplates)) {
          return ValidationResult(false, """
              |message_templates(com.example.data.model.MessageTemplateEntity).
              | Expected:
              |""".trimMargin() + _infoMessageTemplates + """
              |
              | Found:
              |""".trimMargin() + _existingMessageTemplates)
        }
        // Reached only when all twenty tables matched; a valid result carries no message.
        return ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Tells Room which tables observable queries can depend on. A write to any listed table marks it
   * as changed and notifies observers of queries that read it. The list must name exactly the
   * tables that createAllTables builds.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // Stays empty because no table here is mapped to a shadow table.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    // Stays empty because the schema defines no database views, so no view needs to be expanded
    // into its underlying tables.
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "callers", "call_logs",
        "spam_reports", "phone_comments", "sms_messages", "parental_links", "family_members",
        "call_alarms", "whatsapp_calls", "business_contacts", "marketing_templates",
        "whatsapp_business_messages", "contact_tags", "staff_devices", "staff_call_logs",
        "personal_chats", "business_enquiries", "networking_contacts", "sign_in_attempts",
        "message_templates")
  }

  /**
   * Deletes every row from each listed table but keeps the tables, their indices and
   * room_master_table in place. The false argument tells performClear there are no foreign keys to
   * handle, which matches the empty foreign-key sets checked in onValidateSchema.
   */
  public override fun clearAllTables() {
    super.performClear(false, "callers", "call_logs", "spam_reports", "phone_comments",
        "sms_messages", "parental_links", "family_members", "call_alarms", "whatsapp_calls",
        "business_contacts", "marketing_templates", "whatsapp_business_messages", "contact_tags",
        "staff_devices", "staff_call_logs", "personal_chats", "business_enquiries",
        "networking_contacts", "sign_in_attempts", "message_templates")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation asks for. Room reads this
   * map while setting up the database to match required converters with instances supplied to the
   * builder.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    // Each entry asks the DAO implementation itself for its list, so the map follows whatever that
    // implementation's queries need.
    _typeConvertersMap.put(CallerDao::class, CallerDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CallLogDao::class, CallLogDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CallLogAggregateDao::class,
        CallLogAggregateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SpamReportDao::class, SpamReportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PhoneCommentDao::class, PhoneCommentDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SmsDao::class, SmsDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ParentalDao::class, ParentalDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(CallAlarmDao::class, CallAlarmDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WhatsAppCallDao::class, WhatsAppCallDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(BusinessCrmDao::class, BusinessCrmDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MarketingTemplateDao::class,
        MarketingTemplateDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(WhatsAppBusinessDao::class,
        WhatsAppBusinessDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(ContactTagDao::class, ContactTagDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(StaffDeviceDao::class, StaffDeviceDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PersonalChatDao::class, PersonalChatDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(EnquiryDao::class, EnquiryDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NetworkingDao::class, NetworkingDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(SignInAttemptDao::class, SignInAttemptDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MessageTemplateDao::class,
        MessageTemplateDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set: no auto-migration spec classes are required, so none need to be
   * supplied.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list, so no automatic migrations are produced. Moving an existing file from
   * an older version depends on Migration objects given to the builder, or on a rebuild through
   * dropAllTables and createAllTables.
   */
  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Returns the single lazily built CallerDao: the first call constructs it, and later calls reuse
   * it.
   */
  public override fun callerDao(): CallerDao = _callerDao.value

  public override fun callLogDao(): CallLogDao = _callLogDao.value

  /**
   * Reads its own lazy field, so this instance is independent of the one callLogDao() returns.
   */
  public override fun callLogAggregateDao(): CallLogAggregateDao = _callLogAggregateDao.value

  public override fun spamReportDao(): SpamReportDao = _spamReportDao.value

  public override fun phoneCommentDao(): PhoneCommentDao = _phoneCommentDao.value

  public override fun smsDao(): SmsDao = _smsDao.value

  public override fun parentalDao(): ParentalDao = _parentalDao.value

  public override fun callAlarmDao(): CallAlarmDao = _callAlarmDao.value

  public override fun whatsAppCallDao(): WhatsAppCallDao = _whatsAppCallDao.value

  public override fun businessCrmDao(): BusinessCrmDao = _businessCrmDao.value

  public override fun marketingTemplateDao(): MarketingTemplateDao = _marketingTemplateDao.value

  public override fun whatsAppBusinessDao(): WhatsAppBusinessDao = _whatsAppBusinessDao.value

  public override fun contactTagDao(): ContactTagDao = _contactTagDao.value

  public override fun staffDeviceDao(): StaffDeviceDao = _staffDeviceDao.value

  public override fun personalChatDao(): PersonalChatDao = _personalChatDao.value

  public override fun enquiryDao(): EnquiryDao = _enquiryDao.value

  public override fun networkingDao(): NetworkingDao = _networkingDao.value

  public override fun signInAttemptDao(): SignInAttemptDao = _signInAttemptDao.value

  /**
   * Like every accessor above, it reads its lazy field's value, so each override hands out one
   * instance for the lifetime of this database object.
   */
  public override fun messageTemplateDao(): MessageTemplateDao = _messageTemplateDao.value
}
