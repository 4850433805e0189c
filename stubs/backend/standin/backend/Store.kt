/*
 * The backend stand-in's store: everything the actions save, in memory, one object per server.
 * Handlers run one at a time (the server locks the store around each request).
 */
package standin.backend

import org.json.JSONObject

/** An account that signed up here. The password is kept only as a salted hash. */
class Account(
    val uid: String,
    var email: String,
    var phone: String,
    var name: String,
    var passwordHash: String = "",
    var provider: String = "",
) {
    var deletionRequestedAt = 0L

    fun userJson() = json("uid" to uid, "name" to name, "email" to email, "phone" to phone)
}

/** A session token issued to [uid]. */
class Session(val token: String, val uid: String, val deviceId: String, val expiresAt: Long)

/** What the shared directory knows about one number. */
class CallerRecord(val phone: String) {
    /** Names offered for the number, with how often each was offered. */
    val nameVotes = LinkedHashMap<String, Int>()
    /** Spam reports: reporter, category, comment, callerName, timestamp. */
    val reports = mutableListOf<JSONObject>()
    /** Ratings and comments: id, phone, rating, comment, author_name, authorPhone, timestamp. */
    val comments = mutableListOf<JSONObject>()

    /** The most offered name, or "" when none was offered. */
    fun name(): String = nameVotes.maxByOrNull { it.value }?.key.orEmpty()

    fun averageRating(): Double {
        val rated = comments.map { it.optDouble("rating", 0.0) }.filter { it > 0.0 }
        return if (rated.isEmpty()) 0.0 else rated.average()
    }

    fun ratingsCount(): Int = comments.count { it.optDouble("rating", 0.0) > 0.0 }
}

/** The saved profile backup of one account, with when each top-level part last changed. */
class Backup(val data: JSONObject = JSONObject()) {
    val partChangedAt = HashMap<String, Long>()
    var updatedAt = 0L
}

/** A family circle. Members, zones and alarms are keyed by number key or id. */
class FamilyGroup(val code: String, val name: String, val parentName: String, val parentPhone: String) {
    val members = LinkedHashMap<String, JSONObject>()
    val zones = LinkedHashMap<String, JSONObject>()
    val events = mutableListOf<JSONObject>()
    val alarms = LinkedHashMap<String, JSONObject>()
    /** Which zones each member is inside, for arrival and departure events. */
    val inside = HashMap<String, MutableSet<String>>()
    /** When each member last confirmed that the shared history arrived. */
    val logsConfirmedAt = HashMap<String, Long>()
}

/** One account's billing: unpaid unless a test marked it paid. */
class BillingAccount {
    var paid = false
    var balanceInr = 0.0
    var spendInr = 0.0
    var usageLimitInr = 0.0
    var alertAmountInr = 0.0
    var card: JSONObject? = null
    val services = LinkedHashMap<String, String>()
    val minutesByTag = LinkedHashMap<String, Int>()
    val chargedByTag = LinkedHashMap<String, Double>()
    val chargedKeys = HashSet<String>()
    val orders = mutableListOf<JSONObject>()

    fun balanceInr(value: Double) { balanceInr = value }
}

/** A file kept for the vault or a profile picture. */
class StoredFile(val owner: String, val name: String, val mimeType: String, val bytes: ByteArray)

class Store {
    /** Where this server is reached, e.g. http://127.0.0.1:8080, for the links it hands out. */
    var baseUrl = ""
    val accounts = LinkedHashMap<String, Account>()
    val sessions = HashMap<String, Session>()
    /** Device verification tokens, to the number they were granted for. */
    val grants = HashMap<String, String>()
    val callers = HashMap<String, CallerRecord>()
    val profiles = LinkedHashMap<String, JSONObject>()
    val instagramRules = HashMap<String, MutableList<JSONObject>>()
    val backups = HashMap<String, Backup>()
    val addressBooks = HashMap<String, LinkedHashMap<String, JSONObject>>()
    /** Each owner's phone book backup, by contact key. */
    val phonebookBackups = HashMap<String, LinkedHashMap<String, JSONObject>>()
    val groups = HashMap<String, FamilyGroup>()
    val familyBooks = HashMap<String, LinkedHashMap<String, JSONObject>>()
    /** The last reported location of each number. */
    val locations = HashMap<String, JSONObject>()
    val crm = HashMap<String, LinkedHashMap<String, JSONObject>>()
    val enquiries = HashMap<String, LinkedHashMap<String, JSONObject>>()
    val orgTags = HashMap<String, LinkedHashMap<String, JSONObject>>()
    val organizations = LinkedHashMap<String, JSONObject>()
    val staffSeats = LinkedHashMap<String, JSONObject>()
    val chatMessages = mutableListOf<JSONObject>()
    /** Blocker number key to the number keys it blocked. */
    val chatBlocks = HashMap<String, MutableSet<String>>()
    val billing = HashMap<String, BillingAccount>()
    val files = HashMap<String, StoredFile>()
    /** Published learning content by module id; nothing is published unless a test adds it. */
    val learningContent = HashMap<String, JSONObject>()
    /** The release version.json publishes; none unless a test publishes one. */
    var publishedRelease: JSONObject? = null

    fun caller(phone: String): CallerRecord = callers.getOrPut(phoneKey(phone)) { CallerRecord(phone) }

    fun accountByPhone(phone: String): Account? =
        phoneKey(phone).takeIf { it.isNotEmpty() }?.let { key -> accounts.values.firstOrNull { phoneKey(it.phone) == key } }

    fun accountByEmail(email: String): Account? =
        email.trim().lowercase().takeIf { it.contains('@') }?.let { e -> accounts.values.firstOrNull { it.email.lowercase() == e } }

    fun billingOf(owner: String): BillingAccount = billing.getOrPut(owner) { BillingAccount() }
}
