/*
 * Backend stand-in, the shared caller directory: names offered for a number, spam reports, ratings
 * and comments, the trending spam list, the name lookups and the company catalogue used for
 * blocking (built from registered organisations and business contacts).
 */
package standin.backend

import org.json.JSONArray
import org.json.JSONObject

object DirectoryActions {
    /** Reports from this many people mark a number as spam for everyone. */
    private const val SPAM_VERDICT_REPORTS = 3

    val table: Map<String, (Call) -> Reply> = mapOf(
        "get_caller" to ::getCaller,
        "lookup_contact_name" to ::lookupName,
        "suggest_name" to { call -> offerName(call.store, call.text("phone"), call.text("name")); ok() },
        "report_spam" to { call -> report(call, call.body); ok("spamCount" to call.store.caller(call.text("phone")).reports.size) },
        "unmark_spam" to ::withdrawReport,
        "get_comments" to ::comments,
        "get_caller_reviews" to ::comments,
        "add_comment" to { call -> val r = addComment(call, call.body); ok("rating" to r.averageRating(), "ratingsCount" to r.ratingsCount()) },
        "push_comment" to { call -> val r = addComment(call, call.body); ok("averageRating" to r.averageRating(), "ratingCount" to r.ratingsCount()) },
        "sync_all_ratings" to ::allRatings,
        "sync_bulk" to ::bulk,
        "get_trending_spam" to ::trending,
        "lookup_osint" to ::search,
        "search_block_companies" to { call -> companies(call) { c, _ -> matchesName(c, call.text("q")) } },
        "suggest_block_companies" to { call -> companies(call) { _, phones -> phoneKey(call.text("phone")) in phones } },
    )

    private val placeholderNames = setOf("unknown", "unknown caller", "unknown number", "verified user", "verified caller", "verified contact", "")

    private fun offerName(store: Store, phone: String, name: String) {
        val clean = name.trim()
        if (phoneKey(phone).isEmpty() || clean.lowercase() in placeholderNames) return
        val record = store.caller(phone)
        record.nameVotes[clean] = (record.nameVotes[clean] ?: 0) + 1
    }

    private fun report(call: Call, row: JSONObject) {
        val phone = row.optString("phone")
        if (phoneKey(phone).isEmpty()) return
        val reporter = call.owner().ifEmpty { row.optString("reporter_name", row.optString("reporterName")) }
        call.store.caller(phone).reports += json(
            "reporter" to reporter,
            "category" to row.optString("category"),
            "comment" to row.optString("comment"),
            "callerName" to row.optString("caller_name", row.optString("callerName")),
            "timestamp" to row.optLong("timestamp", System.currentTimeMillis()),
        )
    }

    /** Takes back this account's latest report on the number (or the latest one when signed out). */
    private fun withdrawReport(call: Call): Reply {
        val record = call.store.caller(call.text("phone"))
        val reporter = call.owner()
        val index = record.reports.indexOfLast { reporter.isEmpty() || it.optString("reporter") == reporter }
        if (index >= 0) record.reports.removeAt(index)
        return ok("spamCount" to record.reports.size)
    }

    private fun addComment(call: Call, row: JSONObject): CallerRecord {
        val record = call.store.caller(row.optString("phone"))
        val author = row.optString("authorName", row.optString("author_name"))
        val timestamp = row.optLong("timestamp", System.currentTimeMillis())
        record.comments += json(
            "id" to (record.comments.size + 1L),
            "phone" to record.phone,
            "rating" to row.optDouble("rating", 0.0),
            "comment" to row.optString("comment"),
            "author_name" to author,
            "authorName" to author,
            "authorPhone" to row.optString("authorPhone"),
            "timestamp" to timestamp,
            "created_at" to timestamp,
            "isVerifiedUser" to row.optBoolean("isVerifiedUser", false),
        )
        offerName(call.store, row.optString("phone"), row.optString("callerName"))
        return record
    }

    /** The name other users keep for the number in their uploaded address books. */
    private fun sharedName(store: Store, phone: String): String {
        val key = phoneKey(phone)
        return store.addressBooks.values.mapNotNull { it[key]?.optString("name")?.trim()?.takeIf(String::isNotEmpty) }
            .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key.orEmpty()
    }

    private fun known(record: CallerRecord?) =
        record != null && (record.nameVotes.isNotEmpty() || record.reports.isNotEmpty() || record.comments.isNotEmpty())

    private fun callerJson(record: CallerRecord, shared: String): JSONObject {
        val spamCount = record.reports.size
        val category = record.reports.map { it.optString("category") }.filter { it.isNotBlank() }
            .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
        return json(
            "phone" to record.phone, "name" to record.name(), "sharedName" to shared,
            "isSpam" to (spamCount >= SPAM_VERDICT_REPORTS), "spamCount" to spamCount,
            "spamCategory" to category, "spamScore" to (spamCount * 100 / SPAM_VERDICT_REPORTS).coerceAtMost(100),
            "isVerified" to false, "rating" to record.averageRating(), "ratingsCount" to record.ratingsCount(),
            "comments" to jsonArray(record.comments.map(::copyOf)),
        )
    }

    private fun getCaller(call: Call): Reply {
        val record = call.store.callers[phoneKey(call.text("phone"))]
        val shared = sharedName(call.store, call.text("phone"))
        if (!known(record)) return fail("Number not found", 200, "sharedName" to shared)
        return ok("caller" to callerJson(record!!, shared))
    }

    private fun lookupName(call: Call): Reply {
        val record = call.store.callers[phoneKey(call.text("phone"))]
        val name = record?.name().orEmpty().ifEmpty { sharedName(call.store, call.text("phone")) }
        return ok(
            "found" to name.isNotEmpty(), "name" to name,
            "is_spam" to ((record?.reports?.size ?: 0) >= SPAM_VERDICT_REPORTS),
            "rating" to (record?.averageRating() ?: 0.0), "ratings_count" to (record?.ratingsCount() ?: 0),
        )
    }

    private fun comments(call: Call): Reply {
        val record = call.store.callers[phoneKey(call.text("phone"))]
        return ok("comments" to jsonArray(record?.comments?.map(::copyOf).orEmpty()))
    }

    private fun allRatings(call: Call): Reply {
        val asked = call.array("phones").let { arr -> (0 until arr.length()).map { phoneKey(arr.optString(it)) }.toSet() }
        val records = call.store.callers.values.filter { known(it) && (asked.isEmpty() || phoneKey(it.phone) in asked) }
        return ok(
            "callers" to jsonArray(records.map { r ->
                callerJson(r, sharedName(call.store, r.phone)).apply { remove("comments"); remove("sharedName") }
            }),
            "comments" to jsonArray(records.flatMap { it.comments }.map(::copyOf)),
        )
    }

    /** A device's batch: its names, comments and reports, each taken once. */
    private fun bulk(call: Call): Reply {
        call.array("callers").forEachObject { offerName(call.store, it.optString("phone"), it.optString("name")) }
        call.array("comments").forEachObject { row ->
            val record = call.store.caller(row.optString("phone"))
            if (record.comments.none { it.optLong("timestamp") == row.optLong("timestamp") && it.optString("comment") == row.optString("comment") }) {
                addComment(call, row)
            }
        }
        call.array("reports").forEachObject { row ->
            val record = call.store.caller(row.optString("phone"))
            if (record.reports.none { it.optLong("timestamp") == row.optLong("timestamp") }) report(call, row)
        }
        return ok()
    }

    private fun trending(call: Call): Reply {
        val top = call.store.callers.values.filter { it.reports.isNotEmpty() }.sortedByDescending { it.reports.size }.take(20)
        return ok("threats" to jsonArray(top.map { r ->
            val count = r.reports.size
            json(
                "phone" to r.phone,
                "name" to r.name().ifEmpty { r.reports.last().optString("callerName").ifEmpty { "Reported caller" } },
                "threatLevel" to when { count >= 10 -> "CRITICAL"; count >= SPAM_VERDICT_REPORTS -> "HIGH"; else -> "MEDIUM" },
                "reportCount" to count,
            )
        }))
    }

    /** Searches the directory's numbers and names for [query]. */
    private fun search(call: Call): Reply {
        val query = call.text("query").lowercase()
        if (query.isEmpty()) return fail("Nothing to look up")
        val digits = phoneKey(query)
        val hits = call.store.callers.values.filter { r ->
            known(r) && ((digits.length >= 4 && phoneKey(r.phone).contains(digits)) || r.nameVotes.keys.any { it.lowercase().contains(query) })
        }
        return ok("osint" to json(
            "query" to query, "source" to "backend stand-in directory",
            "matches" to jsonArray(hits.take(20).map { callerJson(it, "").apply { remove("comments") } }),
        ))
    }

    private fun matchesName(company: JSONObject, query: String): Boolean {
        val q = query.trim().lowercase()
        if (q.isEmpty()) return false
        val aliases = company.optJSONArray("aliases") ?: JSONArray()
        return company.optString("name").lowercase().contains(q) || (0 until aliases.length()).any { aliases.optString(it).lowercase().contains(q) }
    }

    /** The catalogue: each registered organisation and each company named on a business contact. */
    private fun companies(call: Call, keep: (JSONObject, Set<String>) -> Boolean): Reply {
        val byName = LinkedHashMap<String, Pair<JSONObject, MutableSet<String>>>()
        call.store.organizations.values.forEach { org ->
            val name = org.optString("companyName").trim()
            if (name.isNotEmpty()) byName.getOrPut(name.lowercase()) {
                json("id" to org.optString("orgCode"), "name" to name, "country" to org.optString("country"),
                    "category" to org.optString("businessType").ifEmpty { org.optString("industry") }) to mutableSetOf()
            }.second += phoneKey(org.optString("ownerPhone"))
        }
        call.store.crm.values.flatMap { it.values }.forEach { contact ->
            val name = contact.optString("company").trim()
            if (name.isNotEmpty()) byName.getOrPut(name.lowercase()) {
                json("id" to "co_" + sha256(name.lowercase()).take(12), "name" to name, "country" to "", "category" to "Business") to mutableSetOf()
            }.second += phoneKey(contact.optString("phone"))
        }
        val country = call.text("country")
        val limit = call.long("limit", 20).toInt()
        val found = byName.values.filter { (c, phones) ->
            keep(c, phones) && (country.isEmpty() || c.optString("country").isEmpty() || c.optString("country").equals(country, true))
        }
        return ok("companies" to jsonArray(found.take(limit).map { it.first }))
    }
}

/** Runs [action] on each object of the array. */
fun JSONArray.forEachObject(action: (JSONObject) -> Unit) {
    for (i in 0 until length()) optJSONObject(i)?.let(action)
}
