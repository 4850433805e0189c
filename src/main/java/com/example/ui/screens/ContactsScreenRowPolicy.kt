/*
 * Turns caller rows into contact book rows. Rows whose phone matches a deleted key are dropped.
 * Named rows are merged so each name keeps one number, and the name's other phones are suppressed
 * and counted on the keeper row. Survivors are collapsed by rowKey, preferring a named row, and
 * sorted with named rows first by lowercase name. All working state is local to one call.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity
import com.example.data.model.ContactKeyRules
import com.example.util.ContactListRows
import com.example.util.ContactNameDeduplicator
import com.example.util.DeduplicatedContact

/** Pure row/key policy: display merge, deleted-row filter, stable keys. */
internal object ContactsScreenRowPolicy {

    /**
     * Matches the trimmed phone, then its digits only, then its last ten digits. For example, "+1
     * (555) 123-4567" gives 15551234567 and also matches a key 5551234567. Blank or digitless
     * phones never count as deleted.
     */
    fun isDeleted(row: CallerEntity, deletedKeys: Set<String>): Boolean {
        if (deletedKeys.isEmpty()) return false
        val raw = row.phone.trim()
        if (raw.isEmpty()) return false
        if (raw in deletedKeys) return true
        val digits = raw.filter { it.isDigit() }
        if (digits.isEmpty()) return false
        if (digits in deletedKeys) return true
        return digits.length >= 10 && digits.takeLast(10) in deletedKeys
    }

    fun displayRow(row: CallerEntity, deletedKeys: Set<String>): CallerEntity =
        if (isDeleted(row, deletedKeys)) row.copy(name = "") else row

    /**
     * The prefixes keep the three kinds of key apart, so a number key never equals a name key.
     * Rows with neither a canonical number nor a name fall back to the trimmed phone.
     */
    fun rowKey(row: CallerEntity): String {
        val canonical = ContactKeyRules.canonicalKey(row.phone)
        return when {
            canonical.isNotBlank() -> "n:$canonical"
            row.name.trim().lowercase().isNotBlank() -> "s:${row.name.trim().lowercase()}"
            else -> "b:${row.phone.trim()}"
        }
    }

    fun rowsForTheBook(rows: List<CallerEntity>, deletedKeys: Set<String>): List<ContactBookRow> {
        val kept = rows.filterNot { isDeleted(it, deletedKeys) }
        val namedRows = kept.filter { ContactListRows.carriesAName(it) }

        val deduped: List<DeduplicatedContact> = if (namedRows.isEmpty()) emptyList()
        else ContactNameDeduplicator.oneNumberPerName(namedRows.map { it.name to it.phone })

        val rowPhones = namedRows.map { it.phone.trim() }

        // Each bucket lists row indexes in input order, with a cursor that only moves forward past
        // rows whose phone is used. Since used only grows, a skipped row never becomes free again.
        class Bucket { val rows = ArrayList<Int>(); var at = 0 }
        val byPhone = HashMap<String, Bucket>()
        val byName = HashMap<String, Bucket>()
        namedRows.forEachIndexed { index, row ->
            val phone = row.phone.trim()
            byPhone.getOrPut(phone) { Bucket() }.rows.add(index)
            byName.getOrPut(row.name.trim().lowercase()) { Bucket() }.rows.add(index)
        }

        fun firstFree(used: HashSet<String>, bucket: Bucket?): Int {
            if (bucket == null) return -1
            while (bucket.at < bucket.rows.size) {
                val index = bucket.rows[bucket.at]
                if (rowPhones[index] !in used) return index
                bucket.at++
            }
            return -1
        }

        val used = HashSet<String>()
        val suppressed = HashSet<String>()
        val mergedBy = HashMap<String, Int>()

        val nameFolds = HashMap<String, Int>()
        // Counts how many deduplicated entries fold to each lowercase name; only a name seen once
        // may absorb every row under that name.
        deduped.forEach { nameFolds[it.name.trim().lowercase()] = (nameFolds[it.name.trim().lowercase()] ?: 0) + 1 }

        deduped.forEach { contact ->
            val key = contact.name.trim().lowercase()
            val allPhones = contact.allPhones.map { it.trim() }.filter { it.isNotEmpty() }.toSet()
            // The keeper is the first free row with the chosen phone. Failing that, it is the
            // earliest free row with any of the contact's phones, then the first free row under
            // the name. A contact with none of these is skipped.
            var keeperIndex = firstFree(used, byPhone[contact.phone.trim()])
            if (keeperIndex < 0) {
                allPhones.forEach { phone ->
                    val candidate = firstFree(used, byPhone[phone])
                    if (candidate >= 0 && (keeperIndex < 0 || candidate < keeperIndex)) keeperIndex = candidate
                }
            }
            if (keeperIndex < 0) keeperIndex = firstFree(used, byName[key])
            if (keeperIndex < 0) return@forEach

            val keeperPhone = rowPhones[keeperIndex]
            used.add(keeperPhone)
            var extras = 0
            allPhones.forEach {
                if (it != keeperPhone && it !in mergedBy) {
                    // add returns false for a phone an earlier contact already suppressed, so each
                    // phone adds to extras at most once.
                    if (suppressed.add(it)) extras++
                    used.add(it)
                }
            }
            if ((nameFolds[key] ?: 0) == 1) {
                byName[key]?.rows?.forEach { index ->
                    val phone = rowPhones[index]
                    if (phone != keeperPhone && phone !in used) {
                        if (suppressed.add(phone)) extras++
                        used.add(phone)
                    }
                }
            }
            mergedBy[keeperPhone] = extras
        }

        data class Settled(val row: ContactBookRow, val rank: Int, val sortName: String)

        // Per key the first named row wins, otherwise the first row; named rows sort first, by name.
        val settled = kept.mapNotNull { row ->
            val phone = row.phone.trim()
            /**
             * The check is by phone alone, so a suppressed phone also removes unnamed rows
             * carrying it.
             */
            if (phone in suppressed) return@mapNotNull null
            ContactBookRow(row, mergedBy[phone] ?: 0, rowKey(row))
        }.groupBy { it.key }
            .map { (_, heard) ->
                heard.firstOrNull { ContactListRows.carriesAName(it.row) } ?: heard.first()
            }
            .map { Settled(it, rowRank(it.row), rowNameKey(it.row)) }
            .sortedWith(compareBy({ it.rank }, { it.sortName }))
            .map { it.row }
        return settled
    }

    private fun rowRank(row: CallerEntity): Int = if (ContactListRows.carriesAName(row)) 0 else 1

    private fun rowNameKey(row: CallerEntity): String = if (ContactListRows.carriesAName(row)) row.name.trim().lowercase() else ""
}
