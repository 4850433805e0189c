/*
 * Keeps one family-circle session (role, group, names, phones, hashed parent PIN and a timestamp)
 * in three mirrors: SharedPreferences, the parental DataStore and a single Room row. It also
 * hashes and checks that PIN. Construction registers a consent provider and launches a restore,
 * which resolves one tier from the three mirrors and writes it back to all of them. Reads go
 * through parentalSession, which rebuilds the session when the DataStore or the Room row changes.
 * The save, PIN and clear methods write all three mirrors while holding writeMutex. Family sync
 * cursors and the ledger reference are kept only in SharedPreferences, and the cursors are scoped
 * by the resolved group code.
 */
package com.example.data.repository

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.example.data.api.ParentalSyncService
import com.example.data.dao.ParentalDao
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.ParentalLinkEntity
import com.example.data.model.ParentalRole
import com.example.data.model.ParentalSession
import com.example.util.FamilyCircleMembership
import com.example.util.SafeLog
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.CancellationException
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Parental Alert state. The family-circle session is mirrored in three places:
 *
 *  - [sharedPrefs] — the synchronous mirror, also read by the family sharing
 *    consent check.
 *  - the parental DataStore — read by the [parentalSession] flow.
 *  - [ParentalDao] — the Room copy.
 *
 * A tier is derived from each mirror and FamilyCircleSession.resolve picks the
 * one to use on read.
 */
class ParentalPreferencesRepository(
    private val context: Context,
    scope: CoroutineScope = sharedRepositoryScope
) {
    /**
     * This is lazy, so repoScope is first read when the database is first used. Every first use
     * comes after construction has assigned repoScope, including the init restore and the
     * parentalSession initialiser. Code that touches db before repoScope's initialiser would see
     * it unset.
     */
    private val db by lazy { WhoCallerDatabase.getDatabase(context.applicationContext, repoScope) }
    private val parentalDao by lazy { db.parentalDao() }
    /**
     * This is the synchronous mirror. Every session key written here carries the "parental_"
     * prefix, and these key names differ from the DataStore key names in Keys.
     */
    private val sharedPrefs by lazy {
        context.applicationContext.getSharedPreferences(
            "whocaller_local_settings",
            Context.MODE_PRIVATE
        )
    }

    /** Serialises writes to the three mirrors. */
    private val writeMutex = Mutex()

    // Every instance runs on the shared repository scope.
    private val repoScope = sharedRepositoryScope

    /**
     * Registering the provider happens at once. The restore below only starts on the shared scope,
     * so it finishes some time after the constructor returns.
     */
    init {
        // Consent is read from SharedPreferences only, without touching Room or DataStore.
        ParentalSyncService.setFamilySharingConsentProvider {
            // An absent key reads as false, so consent stays off until setConsentAccepted or the
            // restore writes it.
            sharedPrefs.getBoolean("parental_consent_accepted", false)
        }
        // Local restore: the resolved tier is written back to every mirror, or the
        // Room row is cleared when no tier resolves.
        repoScope.launch {
            try {
                writeMutex.withLock {
                // This may be null when no row exists; dbTier turns null into blank fields with
                // updatedAt 0.
                val linked = parentalDao.getParentalLink()
                val prefs = context.parentalDataStore.data.first()
                // The tiers are always passed in the same order: SharedPreferences, DataStore,
                // Room. A null result means no tier resolved, and the else branch handles that.
                val tier = com.example.util.FamilyCircleSession.resolve(
                    listOf(sharedPrefsTier(), dataStoreTier(prefs), dbTier(linked))
                )
                if (tier != null) {
                    // A plaintext PIN left in a mirror is rewritten as its PBKDF2 hash. A blank
                    // PIN or an already encoded PIN is kept as it is.
                    val normalizedPin = normaliseStoredPin(tier.parentPin)
                    // The stamp never goes back in time. For example, a tier stamped 1000 restored
                    // at 5000 is rewritten as 5000, and all three mirrors get that same value.
                    val resolvedUpdatedAt = maxOf(tier.updatedAt, System.currentTimeMillis())
                    // A consent value in the DataStore wins. The SharedPreferences flag is used
                    // only when the DataStore key is absent.
                    val consent = prefs[Keys.IS_CONSENT_ACCEPTED]
                        ?: sharedPrefs.getBoolean("parental_consent_accepted", false)
                    // The write order matches the save methods: SharedPreferences, then Room, then
                    // DataStore. apply() queues the disk write and returns without waiting for it.
                    sharedPrefs.edit()
                        .putString("parental_role", tier.role)
                        .putString("parental_group_code", tier.groupCode)
                        .putString("parental_group_name", tier.groupName)
                        .putString("parental_parent_name", tier.parentName)
                        .putString("parental_parent_phone", tier.parentPhone)
                        .putString("parental_member_name", tier.memberName)
                        .putString("parental_member_phone", tier.memberPhone)
                        .putString("parental_parent_pin", normalizedPin)
                        .putLong(KEY_UPDATED_AT, resolvedUpdatedAt)
                        .putBoolean("parental_consent_accepted", consent)
                        .apply()
                    // The table holds a single row with id 1, so this replaces whatever link was
                    // stored before.
                    parentalDao.insertOrUpdateParentalLink(
                        ParentalLinkEntity(
                            id = 1,
                            role = tier.role,
                            groupCode = tier.groupCode,
                            groupName = tier.groupName,
                            parentName = tier.parentName,
                            parentPhone = tier.parentPhone,
                            memberName = tier.memberName,
                            memberPhone = tier.memberPhone,
                            parentPin = normalizedPin,
                            updatedAt = resolvedUpdatedAt
                        )
                    )
                    context.parentalDataStore.edit {
                        it[Keys.ROLE] = tier.role
                        it[Keys.GROUP_CODE] = tier.groupCode
                        it[Keys.GROUP_NAME] = tier.groupName
                        it[Keys.PARENT_NAME] = tier.parentName
                        it[Keys.PARENT_PHONE] = tier.parentPhone
                        it[Keys.MEMBER_NAME] = tier.memberName
                        it[Keys.MEMBER_PHONE] = tier.memberPhone
                        it[Keys.PARENT_PIN] = normalizedPin
                        it[Keys.UPDATED_AT] = resolvedUpdatedAt
                        it[Keys.IS_CONSENT_ACCEPTED] = consent
                    }
                } else {
                    // When no tier resolves, only the Room row is removed. The SharedPreferences
                    // and DataStore values are left as they are.
                    parentalDao.clearParentalLink()
                }
                }
            } catch (e: Exception) {
                // Any failure during the restore is logged and dropped, so constructing the
                // repository never fails because of it.
                SafeLog.e("ParentalPrefs", "The family circle on this phone was not restored", e)
            }
        }
    }

    /**
     * Absent keys become blank strings and a 0 timestamp, the same shape that dataStoreTier and
     * dbTier produce for missing data.
     */
    private fun sharedPrefsTier() = com.example.util.FamilyCircleTier(
        role = sharedPrefs.getString("parental_role", "") ?: "",
        groupCode = sharedPrefs.getString("parental_group_code", "") ?: "",
        groupName = sharedPrefs.getString("parental_group_name", "") ?: "",
        parentName = sharedPrefs.getString("parental_parent_name", "") ?: "",
        parentPhone = sharedPrefs.getString("parental_parent_phone", "") ?: "",
        memberName = sharedPrefs.getString("parental_member_name", "") ?: "",
        memberPhone = sharedPrefs.getString("parental_member_phone", "") ?: "",
        parentPin = sharedPrefs.getString("parental_parent_pin", "") ?: "",
        updatedAt = sharedPrefs.getLong(KEY_UPDATED_AT, 0L)
    )

    /**
     * This maps one DataStore snapshot, so all fields come from the same moment; absent keys read
     * as blank or 0.
     */
    private fun dataStoreTier(prefs: Preferences) = com.example.util.FamilyCircleTier(
        role = prefs[Keys.ROLE] ?: "",
        groupCode = prefs[Keys.GROUP_CODE] ?: "",
        groupName = prefs[Keys.GROUP_NAME] ?: "",
        parentName = prefs[Keys.PARENT_NAME] ?: "",
        parentPhone = prefs[Keys.PARENT_PHONE] ?: "",
        memberName = prefs[Keys.MEMBER_NAME] ?: "",
        memberPhone = prefs[Keys.MEMBER_PHONE] ?: "",
        parentPin = prefs[Keys.PARENT_PIN] ?: "",
        updatedAt = prefs[Keys.UPDATED_AT] ?: 0L
    )

    /**
     * A null row gives a fully blank tier stamped 0.
     */
    private fun dbTier(link: ParentalLinkEntity?) = com.example.util.FamilyCircleTier(
        role = link?.role ?: "",
        groupCode = link?.groupCode ?: "",
        groupName = link?.groupName ?: "",
        parentName = link?.parentName ?: "",
        parentPhone = link?.parentPhone ?: "",
        memberName = link?.memberName ?: "",
        memberPhone = link?.memberPhone ?: "",
        parentPin = link?.parentPin ?: "",
        updatedAt = link?.updatedAt ?: 0L
    )

    /**
     * These DataStore key names are mostly unprefixed ("group_code" and so on), unlike the
     * "parental_" SharedPreferences keys. Only ROLE and UPDATED_AT reuse a SharedPreferences key
     * name.
     */
    private object Keys {
        val ROLE = stringPreferencesKey("parental_role")
        val GROUP_CODE = stringPreferencesKey("group_code")
        val GROUP_NAME = stringPreferencesKey("group_name")
        val PARENT_NAME = stringPreferencesKey("parent_name")
        val PARENT_PHONE = stringPreferencesKey("parent_phone")
        val MEMBER_NAME = stringPreferencesKey("member_name")
        val MEMBER_PHONE = stringPreferencesKey("member_phone")
        val PARENT_PIN = stringPreferencesKey("parent_pin")
        val IS_CONSENT_ACCEPTED = booleanPreferencesKey("is_consent_accepted")
        // Timestamp of the last write, compared across the mirrors.
        val UPDATED_AT = longPreferencesKey(KEY_UPDATED_AT)
    }

    /**
     * A new value is emitted only when the DataStore or the Room row emits. SharedPreferences is
     * re-read on each emission, but a change made only there does not trigger one.
     * distinctUntilChanged drops a session equal to the one before it.
     */
    val parentalSession: Flow<ParentalSession> = combine(
        context.parentalDataStore.data,
        parentalDao.getParentalLinkFlow()
    ) { prefs, linked ->
        // Resolve the circle from whichever tier holds it.
        val tier = com.example.util.FamilyCircleSession.resolve(
            listOf(sharedPrefsTier(), dataStoreTier(prefs), dbTier(linked))
        )
        // The consent rule is the same as in the restore: the DataStore value first, then the
        // SharedPreferences flag.
        val consent = prefs[Keys.IS_CONSENT_ACCEPTED]
            ?: sharedPrefs.getBoolean("parental_consent_accepted", false)

        // With no tier, the session carries only the consent flag and every circle field takes its
        // default.
        if (tier == null) {
            ParentalSession(role = ParentalRole.NONE, isConsentAccepted = consent)
        } else {
            // A role string other than "PARENT" or "CHILD" maps to NONE, but the group, names and
            // PIN are still copied from the tier.
            ParentalSession(
                role = when (tier.role) {
                    "PARENT" -> ParentalRole.PARENT
                    "CHILD" -> ParentalRole.CHILD
                    else -> ParentalRole.NONE
                },
                groupCode = tier.groupCode,
                groupName = tier.groupName,
                parentName = tier.parentName,
                parentPhone = tier.parentPhone,
                memberName = tier.memberName,
                memberPhone = tier.memberPhone,
                parentPin = tier.parentPin,
                isConsentAccepted = consent
            )
        }
    }.distinctUntilChanged()

    /**
     * Consent is written to SharedPreferences and the DataStore only; the Room row and the
     * timestamps are not touched.
     */
    suspend fun setConsentAccepted(accepted: Boolean) {
        writeMutex.withLock {
            sharedPrefs.edit()
                .putBoolean("parental_consent_accepted", accepted)
                .apply()
            context.parentalDataStore.edit { it[Keys.IS_CONSENT_ACCEPTED] = accepted }
        }
    }

    /**
     * Accepts only a real user PIN: 4 to 6 digits after trimming, and never
     * the trivial "1234".
     */
    fun isValidUserPin(pin: String): Boolean {
        // Only surrounding whitespace is trimmed. For example, " 0042 " passes as "0042", while
        // "12 34", "12a4", "123" and "1234567" all fail.
        val p = pin.trim()
        if (p == "1234") return false
        return p.length in MIN_PIN_LENGTH..MAX_PIN_LENGTH && p.all { it.isDigit() }
    }

    suspend fun saveParentSession(
        groupCode: String,
        groupName: String,
        parentName: String,
        parentPhone: String,
        pin: String = ""
    ) {
        // Hash before persisting the master PIN; the plaintext is never stored.
        // An invalid PIN is replaced by a random one. The PBKDF2 derivation runs
        // on Dispatchers.IO, off the caller's dispatcher.
        val plainPin = if (isValidUserPin(pin)) pin.trim() else generateRandomPin()
        // The PBKDF2 work happens before the mutex is taken, so other writers are not held up by
        // the derivation.
        val pinToStore = withContext(Dispatchers.IO) { hashPin(plainPin) }
        // One stamp is taken before the lock and written to all three mirrors, so they compare as
        // equal in age.
        val updatedAt = System.currentTimeMillis()
        writeMutex.withLock {
            // Commit the SharedPreferences mirror first.
            sharedPrefs.edit()
                .putString("parental_role", "PARENT")
                .putString("parental_group_code", groupCode)
                .putString("parental_group_name", groupName)
                .putString("parental_parent_name", parentName)
                .putString("parental_parent_phone", parentPhone)
                .putString("parental_member_name", parentName)   // Self-parent
                .putString("parental_member_phone", parentPhone)
                .putString("parental_parent_pin", pinToStore)
                .putLong(KEY_UPDATED_AT, updatedAt)
                .apply()
            // id 1 replaces the single link row. For a parent, the member fields repeat the
            // parent's name and phone.
            parentalDao.insertOrUpdateParentalLink(
                ParentalLinkEntity(
                    id = 1,
                    role = "PARENT",
                    groupCode = groupCode,
                    groupName = groupName,
                    parentName = parentName,
                    parentPhone = parentPhone,
                    memberName = parentName,
                    memberPhone = parentPhone,
                    parentPin = pinToStore,
                    updatedAt = updatedAt
                )
            )
            // Consent and any other DataStore keys are left as they were; only the session fields
            // and the stamp are written.
            context.parentalDataStore.edit { prefs ->
                prefs[Keys.ROLE] = "PARENT"
                prefs[Keys.GROUP_CODE] = groupCode
                prefs[Keys.GROUP_NAME] = groupName
                prefs[Keys.PARENT_NAME] = parentName
                prefs[Keys.PARENT_PHONE] = parentPhone
                prefs[Keys.MEMBER_NAME] = parentName
                prefs[Keys.MEMBER_PHONE] = parentPhone
                prefs[Keys.PARENT_PIN] = pinToStore
                prefs[Keys.UPDATED_AT] = updatedAt
            }
        }
    }

    /**
     * This follows the same three-mirror order as saveParentSession, but the member fields come
     * from the caller. A child saved with an invalid PIN gets a blank PIN, and verifyParentPin
     * then always returns false.
     */
    suspend fun saveChildSession(
        groupCode: String,
        groupName: String,
        parentName: String,
        parentPhone: String,
        memberName: String,
        memberPhone: String,
        pin: String
    ) {
        // Hash before persisting the parent's PIN; an invalid PIN is stored as
        // blank. Hashing runs off the caller's dispatcher as above.
        val pinToStore = if (isValidUserPin(pin)) withContext(Dispatchers.IO) { hashPin(pin.trim()) } else ""
        // One shared stamp for all three mirrors, as in saveParentSession.
        val updatedAt = System.currentTimeMillis()
        writeMutex.withLock {
            // Commit the SharedPreferences mirror first.
            sharedPrefs.edit()
                .putString("parental_role", "CHILD")
                .putString("parental_group_code", groupCode)
                .putString("parental_group_name", groupName)
                .putString("parental_parent_name", parentName)
                .putString("parental_parent_phone", parentPhone)
                .putString("parental_member_name", memberName)
                .putString("parental_member_phone", memberPhone)
                .putString("parental_parent_pin", pinToStore)
                .putLong(KEY_UPDATED_AT, updatedAt)
                .apply()
            // This replaces row 1 with the child link and the active flag set.
            parentalDao.insertOrUpdateParentalLink(
                ParentalLinkEntity(
                    id = 1,
                    role = "CHILD",
                    groupCode = groupCode,
                    groupName = groupName,
                    parentName = parentName,
                    parentPhone = parentPhone,
                    memberName = memberName,
                    memberPhone = memberPhone,
                    parentPin = pinToStore,
                    updatedAt = updatedAt
                )
            )
            // Consent and any other DataStore keys are left as they were.
            context.parentalDataStore.edit { prefs ->
                prefs[Keys.ROLE] = "CHILD"
                prefs[Keys.GROUP_CODE] = groupCode
                prefs[Keys.GROUP_NAME] = groupName
                prefs[Keys.PARENT_NAME] = parentName
                prefs[Keys.PARENT_PHONE] = parentPhone
                prefs[Keys.MEMBER_NAME] = memberName
                prefs[Keys.MEMBER_PHONE] = memberPhone
                prefs[Keys.PARENT_PIN] = pinToStore
                prefs[Keys.UPDATED_AT] = updatedAt
            }
        }
    }

    /**
     * An invalid PIN throws before any mirror is touched, so nothing is written on failure.
     * hashPin trims the PIN, matching the trim in the check.
     */
    suspend fun updateParentPin(pin: String) {
        if (!isValidUserPin(pin)) {
            throw IllegalArgumentException(
                "Master PIN must be $MIN_PIN_LENGTH to $MAX_PIN_LENGTH numeric digits"
            )
        }
        // Hash before persisting; verification re-hashes the candidate. PBKDF2
        // runs on Dispatchers.IO, off the caller's dispatcher.
        val hashedPin = withContext(Dispatchers.IO) { hashPin(pin) }
        // Only the PIN changes in SharedPreferences and the DataStore, and their timestamps stay
        // as they were. The Room row gets a fresh stamp, but only when a row exists; with no row,
        // nothing is inserted.
        writeMutex.withLock {
            sharedPrefs.edit()
                .putString("parental_parent_pin", hashedPin)
                .apply()
            
            // Store the new PIN in the Room row and refresh its timestamp.
            val currentLink = parentalDao.getParentalLink()
            if (currentLink != null) {
                parentalDao.insertOrUpdateParentalLink(
                    currentLink.copy(
                        parentPin = hashedPin,
                        updatedAt = System.currentTimeMillis()
                    )
                )
            }
            
            context.parentalDataStore.edit { it[Keys.PARENT_PIN] = hashedPin }
        }
    }

    /**
     * There are three cases. With no group, the unscoped key is read. If the scoped key already
     * exists, its value is returned. Otherwise the unscoped value, or 0 when absent, is copied to
     * the scoped key and returned. For example, an unscoped value of 700 becomes the first scoped
     * value for a new group.
     */
    suspend fun getFamilySyncCursor(key: String): Long = withContext(Dispatchers.IO) {
        // A sync mark is scoped to the family group it was taken from.
        val groupCode = currentGroupCode()
        if (groupCode.isBlank()) {
            return@withContext sharedPrefs.getLong(legacyShareMarkKey(key), 0L)
        }
        val scopedKey = FamilyCircleMembership.shareMarkKey(groupCode, key)
        if (sharedPrefs.contains(scopedKey)) {
            return@withContext sharedPrefs.getLong(scopedKey, 0L)
        }
        // First read for this group: carry the unscoped mark forward.
        val legacy = sharedPrefs.getLong(legacyShareMarkKey(key), 0L)
        sharedPrefs.edit().putLong(scopedKey, legacy).apply()
        legacy
    }

    /**
     * This uses the same key choice as getFamilySyncCursor, so a write made while no group is set
     * updates the unscoped mark.
     */
    suspend fun setFamilySyncCursor(key: String, timestamp: Long) = withContext(Dispatchers.IO) {
        val groupCode = currentGroupCode()
        val scopedKey = if (groupCode.isBlank()) legacyShareMarkKey(key) else FamilyCircleMembership.shareMarkKey(groupCode, key)
        sharedPrefs.edit().putLong(scopedKey, timestamp).apply()
    }

    /** The unscoped mark key, used when no family group is set. */
    private fun legacyShareMarkKey(key: String): String =
        "parental_sync_cursor_$key"

    /** Group code of the current family circle, scoping a new share mark. */
    private suspend fun currentGroupCode(): String {
        // The group is resolved fresh from all three mirrors on every call, in the same tier order
        // as elsewhere. It becomes empty when no tier resolves.
        val tier = com.example.util.FamilyCircleSession.resolve(
            listOf(
                sharedPrefsTier(),
                dataStoreTier(context.parentalDataStore.data.first()),
                dbTier(parentalDao.getParentalLink())
            )
        )
        return tier?.groupCode.orEmpty()
    }

    /** Stable 8-character reference for the family ledger, created on first use. */
    suspend fun familyLedgerReference(): String = withContext(Dispatchers.IO) {
        // A non-blank cached value is returned unchanged. A blank or absent value leads to a new
        // reference being generated and stored.
        val prefs = sharedPrefs
        prefs.getString("parental_ledger_reference", null)?.let { cached ->
            if (cached.isNotBlank()) return@withContext cached
        }

        // The 32 hex digits of a random UUID are cut to their first 8 and uppercased, which gives
        // a value shaped like "3F2A9C1B". clearSession does not remove this key.
        val reference = UUID.randomUUID()
            .toString()
            .replace("-", "")
            .take(8)
            .uppercase()
        prefs.edit()
            .putString("parental_ledger_reference", reference)
            .apply()
        reference
    }

    /**
     * Only the SharedPreferences mirror is checked. A blank candidate or a blank stored value is
     * rejected before any hashing.
     */
    suspend fun verifyParentPin(candidate: String): Boolean = withContext(Dispatchers.IO) {
        val stored = sharedPrefs.getString("parental_parent_pin", "") ?: ""
        if (candidate.isBlank() || stored.isBlank()) return@withContext false
        // Verify the candidate against the stored value, off the Main dispatcher
        // because of the PBKDF2 derivation.
        verifyPin(candidate, stored)
    }

    /**
     * Upgrades a legacy plaintext PIN to its PBKDF2 hash and returns the form to
     * store. Blank and already hashed values are returned unchanged. Runs on
     * [Dispatchers.IO].
     */
    private suspend fun normaliseStoredPin(stored: String): String = withContext(Dispatchers.IO) {
        // Hashing a plaintext value gives a new random salt, so the result differs on every call.
        if (stored.isBlank() || isEncodedPin(stored)) return@withContext stored
        return@withContext hashPin(stored)
    }

    /**
     * The whole clear runs under writeMutex. The group code is resolved before any key is removed,
     * because the member rows and the scoped marks depend on it.
     */
    suspend fun clearSession() {
        writeMutex.withLock {
            // Clear the ledger and the per-group share marks before the group code
            // is forgotten — the marks are keyed by it.
            val groupCode = currentGroupCode()
            if (groupCode.isNotBlank()) {
                try {
                    // With a blank group code this step is skipped entirely.
                    parentalDao.clearFamilyMembers(groupCode)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    SafeLog.e("ParentalPrefs", "The rows of the circle were not cleared", e)
                }
            }
            val edit = sharedPrefs.edit()
            // The matching keys are taken from a snapshot of all entries and removed in the same
            // editor, so one apply() covers the marks and the session keys.
            sharedPrefs.all.keys.filter(FamilyCircleMembership::isShareMarkKey).forEach(edit::remove)
            edit.remove("parental_role")
                .remove("parental_group_code")
                .remove("parental_group_name")
                .remove("parental_parent_name")
                .remove("parental_parent_phone")
                .remove("parental_member_name")
                .remove("parental_member_phone")
                .remove("parental_parent_pin")
                .remove("parental_consent_accepted")
                .remove(KEY_UPDATED_AT)
                .apply()
            // The Room row is cleared after SharedPreferences and before the DataStore, the same
            // order the writes use.
            parentalDao.clearParentalLink()
            context.parentalDataStore.edit { prefs ->
                prefs.remove(Keys.ROLE)
                prefs.remove(Keys.GROUP_CODE)
                prefs.remove(Keys.GROUP_NAME)
                prefs.remove(Keys.PARENT_NAME)
                prefs.remove(Keys.PARENT_PHONE)
                prefs.remove(Keys.MEMBER_NAME)
                prefs.remove(Keys.MEMBER_PHONE)
                prefs.remove(Keys.PARENT_PIN)
                prefs.remove(Keys.IS_CONSENT_ACCEPTED)
                prefs.remove(Keys.UPDATED_AT)
            }
        }
    }

    companion object {
        private const val TAG = "ParentalPrefs"
        // SharedPreferences key that timestamps the local session snapshot.
        private const val KEY_UPDATED_AT = "parental_updated_at"
        // Shared scope used by every repository instance.
        private val sharedRepositoryScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * Together with MAX_PIN_LENGTH, this sets the inclusive digit range that isValidUserPin
         * accepts and that updateParentPin's error message reports.
         */
        const val MIN_PIN_LENGTH = 4
        const val MAX_PIN_LENGTH = 6
        private const val PIN_HASH_ALGORITHM = "PBKDF2WithHmacSHA256"
        private const val PIN_HASH_PREFIX = "pbkdf2-sha256"
        /**
         * This is used only for new hashes. verifyPin reads the count stored in each hash, so
         * values hashed with another count still verify.
         */
        private const val PIN_HASH_ITERATIONS = 100_000
        private const val PIN_SALT_BYTES = 16
        private const val PIN_KEY_BITS = 256
        /**
         * One SecureRandom instance serves both the salts and the random PINs.
         */
        private val SECURE_RANDOM = SecureRandom()
        private const val HEX_CHARS = "0123456789abcdef"

        /**
         * Each of the 4 positions is an independent digit from 0 to 9, so leading zeros are kept,
         * as in "0371".
         */
        fun generateRandomPin(): String = List(MIN_PIN_LENGTH) { SECURE_RANDOM.nextInt(10) }.joinToString("")

        /**
         * Each byte becomes two lowercase characters, high nibble first. For example, -1 masks to
         * 0xFF and gives "ff", and 10 gives "0a". The builder is sized at twice the byte count.
         */
        private fun toHex(bytes: ByteArray): String {
            val out = StringBuilder(bytes.size shl 1)
            for (b in bytes) {
                val v = b.toInt() and 0xFF
                out.append(HEX_CHARS[v ushr 4])
                out.append(HEX_CHARS[v and 0x0F])
            }
            return out.toString()
        }

        /**
         * Character.digit accepts both cases, so "0aFF" decodes to bytes 10 and -1. An odd length,
         * or any non-hex character, gives an empty array; the inline array constructor lets the
         * lambda return from fromHex itself.
         */
        private fun fromHex(hex: String): ByteArray {
            if (hex.length % 2 != 0) return ByteArray(0)
            return ByteArray(hex.length / 2) { i ->
                val hi = Character.digit(hex[i * 2], 16)
                val lo = Character.digit(hex[i * 2 + 1], 16)
                if (hi < 0 || lo < 0) return ByteArray(0)
                ((hi shl 4) or lo).toByte()
            }
        }

        /**
         * The prefix must be followed by a literal "$" to count as encoded, so a bare word like
         * "pbkdf2-sha256" does not match.
         */
        fun isEncodedPin(value: String): Boolean = value.startsWith("$PIN_HASH_PREFIX$")

        /**
         * A fresh 16-byte salt is used for every call. The result has the form
         * prefix$100000$salt$hash, with 32 hex characters of salt and 64 hex characters of hash
         * (256 bits).
         */
        fun hashPin(pin: String): String {
            val salt = ByteArray(PIN_SALT_BYTES).also(SECURE_RANDOM::nextBytes)
            val hash = derivePin(pin.trim(), salt, PIN_HASH_ITERATIONS)
            return listOf(PIN_HASH_PREFIX, "$PIN_HASH_ITERATIONS", toHex(salt), toHex(hash)).joinToString("$")
        }

        /**
         * The PIN is already trimmed by the callers. A new factory is fetched on each call.
         */
        private fun derivePin(pin: String, salt: ByteArray, iterations: Int): ByteArray {
            val factory = SecretKeyFactory.getInstance(PIN_HASH_ALGORITHM)
            val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, PIN_KEY_BITS)
            return try {
                factory.generateSecret(spec).encoded
            } finally {
                // The finally block clears the password copy held inside the spec, even when key
                // generation throws.
                spec.clearPassword()
            }
        }

        /**
         * A stored value that is not encoded is treated as plaintext and compared after trimming
         * both sides. Encoded values are split on "$" and re-derived with the stored salt and
         * count.
         */
        fun verifyPin(candidate: String, stored: String): Boolean {
            if (candidate.isBlank() || stored.isBlank()) return false
            if (!isEncodedPin(stored)) {
                // Constant-time compare avoids leaking a PIN-length-dependent timing oracle
                return MessageDigest.isEqual(
                    candidate.trim().toByteArray(Charsets.UTF_8),
                    stored.trim().toByteArray(Charsets.UTF_8)
                )
            }
            // A well-formed hash splits into four parts: the prefix, the count, the salt hex and
            // the hash hex. Any extra parts are ignored.
            val parts = stored.split("$")
            if (parts.size < 4) return false
            val iterations = parts[1].toIntOrNull() ?: return false
            if (iterations <= 0) return false
            // An empty salt or hash means the stored hex was malformed, so the check fails rather
            // than deriving from empty input.
            val salt = fromHex(parts[2])
            val expected = fromHex(parts[3])
            if (salt.isEmpty() || expected.isEmpty()) return false
            val actual = derivePin(candidate.trim(), salt, iterations)
            // isEqual returns false when the lengths differ, and otherwise compares every byte.
            return MessageDigest.isEqual(actual, expected)
        }
    }
}
