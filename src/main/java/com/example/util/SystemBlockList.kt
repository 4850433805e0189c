/*
 * Wraps Android's system blocked-number provider: it checks whether the app holds the dialer role,
 * adds and removes entries, and reads the list back. add and remove check the role first, then
 * re-query through isBlockedOnPhone, so their result reflects what the provider holds rather than
 * whether the write threw. readRows pulls both stored columns in one query, and phoneBlockList
 * reduces them to digit-only sets inside a PhoneBlockList, which answers contains() without
 * further queries. Both scopeFor methods map role, usability and presence onto the Scope enum.
 */
package com.example.util

import android.app.role.RoleManager
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.provider.BlockedNumberContract
import android.telecom.TelecomManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Mirrors blocks into the phone's own block list (`BlockedNumberContract`) and reads that list back.
 *
 * Writes need this app to be the default phone app. Every read and write except
 * [holdsPhoneAppRole] runs on [Dispatchers.IO].
 */
object SystemBlockList {

    /** Whether this app holds the default-dialer role. */
    fun holdsPhoneAppRole(context: Context): Boolean {
        val app = context.applicationContext
        return try {
            // RoleManager only exists from API 29, so below that the role check is false and the
            // TelecomManager comparison decides alone.
            val roleHeld = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val roleManager = app.getSystemService(Context.ROLE_SERVICE) as? RoleManager
                roleManager?.isRoleHeld(RoleManager.ROLE_DIALER) == true
            } else {
                false
            }
            if (roleHeld) {
                true
            } else {
                // A null TelecomManager or a null default dialer package compares unequal to this
                // package name, giving false.
                val telecom = app.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager
                telecom?.defaultDialerPackage == app.packageName
            }
        } catch (_: Exception) {
            // Any exception from either system service counts as not holding the role.
            false
        }
    }

    /**
     * Whether the phone list can be used right now: the role must be held, and the current user
     * must be allowed to block numbers. If that second check fails with an exception, the list is
     * assumed usable.
     */
    suspend fun canUsePhoneList(context: Context): Boolean = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        // The role is checked before the provider is asked, so without the role this returns false
        // even if the user could block numbers.
        if (!holdsPhoneAppRole(app)) return@withContext false
        try {
            BlockedNumberContract.canCurrentUserBlockNumbers(app)
        } catch (_: Exception) {
            true
        }
    }

    /** Inserts [number] into the phone's own block list. Returns whether it's actually present
     *  afterwards. Blank → `false`. */
    suspend fun add(context: Context, number: String): Boolean = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        // The trimmed string is both what gets stored and what is checked afterwards, so the
        // confirmation queries exactly the inserted value.
        val original = number.trim()
        if (original.isEmpty()) return@withContext false
        if (!holdsPhoneAppRole(app)) return@withContext false
        val values = ContentValues().apply {
            put(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER, original)
        }
        try {
            // The returned URI is ignored; success is decided only by the isBlocked query below,
            // so a row the provider silently drops still yields false.
            app.contentResolver.insert(BlockedNumberContract.BlockedNumbers.CONTENT_URI, values)
        } catch (_: SecurityException) {
            return@withContext false
        } catch (_: Exception) {
            return@withContext false
        }
        isBlockedOnPhone(app, original)
    }

    /** Deletes [number]'s entry. Returns whether it's actually gone afterwards. Blank → `false`. */
    suspend fun remove(context: Context, number: String): Boolean = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val original = number.trim()
        if (original.isEmpty()) return@withContext false
        if (!holdsPhoneAppRole(app)) return@withContext false
        try {
            // The count of removed rows is not used; the re-query below alone decides the result.
            BlockedNumberContract.unblock(app, original)
        } catch (_: SecurityException) {
            return@withContext false
        } catch (_: Exception) {
            return@withContext false
        }
        !isBlockedOnPhone(app, original)
    }

    /** Whether [number] is present in the phone's own block list right now. */
    suspend fun isBlockedOnPhone(context: Context, number: String): Boolean = withContext(Dispatchers.IO) {
        // Unlike add and remove, this skips the role check; any exception from the lookup yields
        // false.
        val original = number.trim()
        if (original.isEmpty()) return@withContext false
        try {
            BlockedNumberContract.isBlocked(context.applicationContext, original)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Every non-blank `original_number` the phone list holds, as one set. Empty when the list
     * can't be read or is empty.
     */
    suspend fun blockedNumbers(context: Context): Set<String> = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val rows = readRows(app) ?: return@withContext emptySet()
        // Only the original_number column is used here. Whitespace-only entries are dropped and
        // duplicates collapse in the set.
        rows.first.filter { it.isNotBlank() }.toSet()
    }

    /**
     * The whole list as digit sets, so numbers can be matched regardless of formatting or a
     * missing country code. [PhoneBlockList.EMPTY] when the role isn't held or the list can't be read.
     */
    suspend fun phoneBlockList(context: Context): PhoneBlockList = withContext(Dispatchers.IO) {
        val app = context.applicationContext
        val roleHeld = holdsPhoneAppRole(app)
        if (!roleHeld) return@withContext PhoneBlockList.EMPTY
        // usable is recorded in the snapshot but does not stop the read, so a snapshot is still
        // built when it is false.
        val usable = canUsePhoneList(app)
        val rows = readRows(app) ?: return@withContext PhoneBlockList.EMPTY

        val originals = mutableSetOf<String>()
        val longForms = mutableSetOf<String>()
        val countryCodes = mutableSetOf<String>()

        for (raw in rows.first) {
            // Formatting is stripped, so "(555) 010-0199" becomes "5550100199"; entries with no
            // digits are skipped.
            val d = digitsOf(raw)
            if (d.isNotEmpty()) originals.add(d)
        }
        for (raw in rows.second) {
            val d = digitsOf(raw)
            if (d.isEmpty()) continue
            longForms.add(d)
            // Where an E.164 entry ends in a stored original number, the leading 1–3 digits
            // left over are taken as a country code.
            for (original in originals) {
                // Example: the original "5550100199" and the E.164 value "+15550100199" give
                // digits "15550100199", and dropping 10 digits leaves "1". The length check stops
                // an equal string from yielding an empty code. The loop runs once per pair of
                // E.164 entry and original.
                if (d.length > original.length && d.endsWith(original)) {
                    val cc = d.dropLast(original.length)
                    // A leftover prefix of four or more digits is discarded rather than recorded.
                    if (cc.length in 1..3) countryCodes.add(cc)
                }
            }
        }
        PhoneBlockList(
            roleHeld = roleHeld,
            usable = usable,
            originals = originals,
            longForms = longForms,
            countryCodes = countryCodes,
        )
    }

    /** Where a number's block lands, given whether it is already blocked in-app. */
    suspend fun scopeFor(context: Context, number: String, isBlocked: Boolean): Scope {
        val app = context.applicationContext
        val roleHeld = holdsPhoneAppRole(app)
        // Short-circuiting skips the provider query entirely when the role is not held.
        val usable = roleHeld && canUsePhoneList(app)
        if (!isBlocked) {
            return if (usable) Scope.WillBlockOnPhoneToo else Scope.WillBlockInAppOnly
        }
        // The provider is only queried when the list is usable; otherwise onPhone stays false and
        // the role alone picks between the two in-app scopes.
        val onPhone = usable && isBlockedOnPhone(app, number)
        return when {
            onPhone -> Scope.BlockedOnPhoneToo
            roleHeld -> Scope.BlockedInAppOnly
            else -> Scope.BlockedInAppOnlyOtherApps
        }
    }

    /** Where a number's block actually lands. */
    enum class Scope {
        /** Blocked in-app and also in the phone's own list. */
        BlockedOnPhoneToo,

        /** Blocked in-app, not in the phone's own list, while this app holds the phone role. */
        BlockedInAppOnly,

        /** Blocked in-app, while this app doesn't hold the phone role. */
        BlockedInAppOnlyOtherApps,

        /** Not blocked yet; blocking it will also write it to the phone's list. */
        WillBlockOnPhoneToo,

        /** Not blocked yet; blocking it will write in-app only. */
        WillBlockInAppOnly,
    }

    /** A snapshot of the phone's list, as digit sets. */
    class PhoneBlockList(
        /** Whether this app held the default-dialer role when the snapshot was taken. */
        val roleHeld: Boolean,
        /** Whether the list was usable (see [canUsePhoneList]) when the snapshot was taken. */
        val usable: Boolean,
        private val originals: Set<String>,
        private val longForms: Set<String>,
        private val countryCodes: Set<String>,
    ) {
        /** Whether [number] matches an entry, either by its digits alone or with one of the
         *  derived country codes in front. */
        fun contains(number: String): Boolean {
            // Example: "555-010-0199" becomes "5550100199". If that is not an original, it matches
            // when a derived code such as "1" makes "15550100199" one of the long forms.
            val digits = digitsOf(number)
            if (digits.isEmpty()) return false
            if (digits in originals) return true
            return countryCodes.any { "$it$digits" in longForms }
        }

        /** The scope of an in-app block, given whether the number is also on the phone's list. */
        fun scopeFor(blockedOnPhone: Boolean): Scope = when {
            // Same branch order as the outer scopeFor's blocked case, but presence comes from the
            // caller, so no query runs.
            blockedOnPhone -> Scope.BlockedOnPhoneToo
            roleHeld -> Scope.BlockedInAppOnly
            else -> Scope.BlockedInAppOnlyOtherApps
        }

        companion object {
            /**
             * With all sets empty, contains is always false. With roleHeld false, scopeFor gives
             * either BlockedOnPhoneToo or BlockedInAppOnlyOtherApps.
             */
            val EMPTY = PhoneBlockList(
                roleHeld = false,
                usable = false,
                originals = emptySet(),
                longForms = emptySet(),
                countryCodes = emptySet(),
            )
        }
    }

    /**
     * Both columns' values, raw, in row order, with null values skipped. Null on any failure.
     */
    private fun readRows(context: Context): Pair<List<String>, List<String>>? {
        return try {
            val originals = mutableListOf<String>()
            val e164s = mutableListOf<String>()
            // With no selection or sort order, every row comes back in provider order. A null
            // cursor leaves both lists empty, so the result is two empty lists rather than null.
            context.contentResolver.query(
                BlockedNumberContract.BlockedNumbers.CONTENT_URI,
                arrayOf(
                    BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER,
                    BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER,
                ),
                null,
                null,
                null,
            )?.use { cursor ->
                val originalIndex = cursor.getColumnIndex(BlockedNumberContract.BlockedNumbers.COLUMN_ORIGINAL_NUMBER)
                // getColumnIndex returns -1 for an absent column; the guards below then skip that
                // column. Since nulls are also skipped, the two lists need not be the same length
                // or aligned by row.
                val e164Index = cursor.getColumnIndex(BlockedNumberContract.BlockedNumbers.COLUMN_E164_NUMBER)
                while (cursor.moveToNext()) {
                    if (originalIndex >= 0) cursor.getString(originalIndex)?.let(originals::add)
                    if (e164Index >= 0) cursor.getString(e164Index)?.let(e164s::add)
                }
            }
            originals to e164s
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Char.isDigit also accepts non-ASCII digit characters, so those are kept along with 0–9.
     */
    private fun digitsOf(input: String): String = input.filter { it.isDigit() }
}
