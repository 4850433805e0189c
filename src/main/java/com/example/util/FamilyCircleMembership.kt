/*
 * Pure rules over Family Circle member rows, all keyed by the canonical phone identity, optionally
 * prefixed with a normalised group code. Rows come in as lists or pairs and leave as new values;
 * nothing is stored or mutated. Deduplication shares one freshest-wins pass that keeps first-seen
 * order, and unlinking matches rows on the same group and identity normalisation. The file also
 * builds and recognises the settings keys for per-circle sync cursors.
 */
package com.example.util

import com.example.data.model.FamilyMemberEntity
import java.util.Locale

/**
 * The merge rules for Family Circle members, kept in pure functions.
 *
 * The identity axis everywhere in this file is the canonical phone key, never
 * the display name: two devices may ship two different names for the same
 * person, and comparing names would show them twice.
 */
object FamilyCircleMembership {

    /**
     * The key one member lives under within one circle: the normalised group
     * code plus the canonical identity. Blank when the phone carries no
     * identity.
     */
    fun keyOf(groupCode: String, memberPhone: String): String {
        val identity = FamilyCircleIdentity.canonicalKey(memberPhone)
        // A blank key makes keepFreshest give the row a slot of its own instead of merging it.
        if (identity.isBlank()) return ""
        // Example: group " ab1 " with identity "x" gives "AB1|x", so codes differing only in case
        // or spaces share a key.
        return "${groupCode.trim().uppercase(Locale.ROOT)}|$identity"
    }

    /**
     * One row per canonical identity, the freshest sync time winning; under
     * equal timestamps the later row wins, while the spot stays where the
     * identity first appeared. Rows without an identity are not merged with
     * each other and keep their own place in the output.
     */
    fun oneRowPerPerson(rows: List<FamilyMemberEntity>): List<FamilyMemberEntity> =
        keepFreshest(rows) { FamilyCircleIdentity.canonicalKey(it.memberPhone) }

    /**
     * The same freshest-wins screening, but per (circle, person), so circles
     * do not hide each other's members.
     */
    fun oneRowPerPersonPerCircle(rows: List<FamilyMemberEntity>): List<FamilyMemberEntity> =
        keepFreshest(rows) { keyOf(it.groupCode, it.memberPhone) }

    /**
     * What a refresh merge writes for one member over the stored row.
     *
     * Name, number, role and device always come from [incoming]; the sync time
     * is the later of the two; position, address and battery come from whichever
     * row is fresher (the incoming one on a tie), so an older payload does not
     * overwrite a newer position.
     */
    fun merge(existing: FamilyMemberEntity?, incoming: FamilyMemberEntity): FamilyMemberEntity {
        if (existing == null) return incoming
        // The >= makes the incoming row win on equal timestamps. Example: existing at 100,
        // incoming at 90: the name comes from incoming, the sync time stays 100 and the position
        // comes from existing.
        val fresher = if (incoming.lastSyncTime >= existing.lastSyncTime) incoming else existing
        // Fields not listed below are kept from existing.
        return existing.copy(
            memberName = incoming.memberName,
            memberPhone = incoming.memberPhone,
            role = incoming.role,
            deviceName = incoming.deviceName,
            lastSyncTime = maxOf(existing.lastSyncTime, incoming.lastSyncTime),
            latitude = fresher.latitude,
            longitude = fresher.longitude,
            addressText = fresher.addressText,
            batteryLevel = fresher.batteryLevel,
        )
    }

    /**
     * The rows that remain after a member is unlinked: that (circle, person)
     * row gone, nothing else touched — other circles holding the same number
     * keep it.
     */
    fun afterUnlink(
        rows: List<FamilyMemberEntity>,
        groupCode: String,
        memberPhone: String,
    ): List<FamilyMemberEntity> {
        val identity = FamilyCircleIdentity.canonicalKey(memberPhone)
        // A phoneless row cannot be unlinked per member: without an identity
        // the predicate below could match unrelated rows.
        if (identity.isBlank()) return rows
        // Normalised exactly as in keyOf, so a code differing only in case or surrounding spaces
        // still matches.
        val group = groupCode.trim().uppercase(Locale.ROOT)
        return rows.filterNot {
            it.groupCode.trim().uppercase(Locale.ROOT) == group &&
                FamilyCircleIdentity.canonicalKey(it.memberPhone) == identity
        }
    }

    private fun keepFreshest(
        rows: List<FamilyMemberEntity>,
        keyOfRow: (FamilyMemberEntity) -> String,
    ): List<FamilyMemberEntity> {
        // LinkedHashMap keeps first-insertion order, and replacing a key's value does not move it,
        // so each person stays where first seen.
        val freshest = LinkedHashMap<String, FamilyMemberEntity>()
        var unnumbered = 0
        for (row in rows) {
            // Blank keys get a counter-based key, so three phoneless rows become ~unnumbered#0, #1
            // and #2 and are all kept.
            val key = keyOfRow(row).ifBlank { "~unnumbered#${unnumbered++}" }
            val current = freshest[key]
            // Only a strictly older row is skipped; an equal or newer one
            // replaces the stored row.
            if (current == null || row.lastSyncTime >= current.lastSyncTime) {
                // Example: rows A(t=5), B(t=7), A2(t=5), with A and A2 sharing a key, give [A2,
                // B].
                freshest[key] = row
            }
        }
        return freshest.values.toList()
    }

    /**
     * The key under which the per-circle sync cursor named [name] is kept in
     * settings. Without a group the key is the prefix followed by [name].
     */
    fun shareMarkKey(groupCode: String, name: String): String {
        val group = groupCode.trim().uppercase(Locale.ROOT)
        // Example: group " ab " with name "x" gives parental_sync_cursor_AB_x, and a blank group
        // gives parental_sync_cursor_x.
        if (group.isBlank()) return "$SHARE_MARK_PREFIX$name"
        return "$SHARE_MARK_PREFIX${group}_$name"
    }

    /** Whether a stored setting name is one of the cursor keys above. */
    fun isShareMarkKey(settingName: String): Boolean = settingName.startsWith(SHARE_MARK_PREFIX)

    /** Every cursor key carries this prefix, whatever group it belongs to. */
    const val SHARE_MARK_PREFIX = "parental_sync_cursor_"
}
