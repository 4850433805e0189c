/*
 * Backend stand-in, business: each account's shared CRM book (with its recycle bin), enquiries and
 * organisation tags, registered organisations, and the staff seats of a business (pairing,
 * goals and progress, daily telemetry, and the call history restored from a staff phone's backup).
 */
package standin.backend

import java.time.YearMonth
import org.json.JSONArray
import org.json.JSONObject

object BusinessActions {
    val table: Map<String, (Call) -> Reply> = mapOf(
        "get_business_crm" to { call -> ok("contacts" to jsonArray(book(call).values.map(::copyOf))) },
        "get_business_crm_contacts" to { call ->
            ok("contacts" to jsonArray(book(call).values.filter { call.flag("includeDeleted") || !it.optBoolean("isDeleted") }.map(::copyOf)))
        },
        "save_business_crm_contact" to { call -> saveContact(book(call), call.body); ok() },
        "replace_business_crm_contact" to ::replaceContact,
        "batch_sync_business_crm" to { call -> val b = book(call); call.array("contacts").forEachObject { saveContact(b, it) }; ok("count" to b.size) },
        "delete_business_crm_contact" to ::deleteContact,
        "delete_business_contact" to ::deleteContact,
        "update_business_crm_field" to ::updateFields,
        "restore_business_crm_from_recycle" to ::restoreContact,
        "purge_expired_trash" to { call -> purge(call, call.long("olderThanTimestamp")) },
        "purge_expired_business_crm" to { call -> purge(call, call.long("olderThan")) },
        "save_business_enquiry" to ::saveEnquiry,
        "sync_enquiry" to { call ->
            val rows = call.store.enquiries[call.owner("userPhone")].orEmpty().values.filter { phoneKey(it.optString("phone")) == phoneKey(call.text("phone")) }
            ok("enquiries" to jsonArray(rows.map(::copyOf)))
        },
        "save_org_business_tag" to ::saveTag,
        "sync_org_business_tag" to ::saveTag,
        "register_organization" to ::registerOrganization,
        "leave_organization" to ::leaveOrganization,
        "save_staff_device" to ::saveSeat,
        "get_parent_staff_devices" to { call ->
            val parent = phoneKey(call.text("parentPhone").ifEmpty { call.account?.phone.orEmpty() })
            ok("staffDevices" to jsonArray(call.store.staffSeats.values.filter { phoneKey(it.optString("parentPhone")) == parent }.map(::copyOf)))
        },
        "join_staff_device" to ::joinSeat,
        "get_staff_device_goals" to { call -> seat(call)?.let { ok("staff" to copyOf(it)) } ?: unknownSeat() },
        "update_staff_goals_progress" to ::addProgress,
        "sync_staff_device_telemetry" to ::telemetry,
        "restore_call_logs" to ::restoreCallLogs,
    )

    /** Fields that say who sent a row, not what the row holds. */
    private val envelope = setOf("userPhone", "deviceId", "action")

    private fun book(call: Call, fallbackOwner: String = ""): LinkedHashMap<String, JSONObject> =
        call.store.crm.getOrPut(call.owner("userPhone").ifEmpty { fallbackOwner }) { LinkedHashMap() }

    private fun saveContact(book: LinkedHashMap<String, JSONObject>, row: JSONObject) {
        val key = phoneKey(row.optString("phone"))
        if (key.isEmpty()) return
        book[key] = copyOf(row).apply { envelope.forEach { remove(it) } }
    }

    private fun replaceContact(call: Call): Reply {
        val canonical = call.obj("canonical") ?: return fail("No contact was sent", 400)
        val book = book(call, ownerKey(canonical.optString("userPhone")))
        val old = call.array("oldVariants")
        for (i in 0 until old.length()) book.remove(phoneKey(old.optString(i)))
        saveContact(book, canonical)
        return ok()
    }

    private fun deleteContact(call: Call): Reply =
        if (book(call).remove(phoneKey(call.text("phone"))) != null) ok() else fail("That contact is not in the shared book.", 404)

    private fun updateFields(call: Call): Reply {
        val row = book(call)[phoneKey(call.text("phone"))] ?: return fail("That contact is not in the shared book.", 404)
        call.body.keys().forEach { key -> if (key !in envelope && key != "phone") row.put(key, call.body.get(key)) }
        return ok()
    }

    private fun restoreContact(call: Call): Reply {
        val row = book(call)[phoneKey(call.text("phone"))] ?: return fail("That contact is not in the recycle bin.", 404)
        row.put("isDeleted", false).put("deletedAt", 0L)
        return ok()
    }

    private fun purge(call: Call, olderThan: Long): Reply {
        val book = book(call)
        val expired = book.filterValues { it.optBoolean("isDeleted") && it.optLong("deletedAt") < olderThan }.keys
        expired.forEach { book.remove(it) }
        return ok("purged" to expired.size)
    }

    private fun saveEnquiry(call: Call): Reply {
        val owner = call.owner("userPhone")
        val key = call.text("enquiryNumber").ifEmpty { phoneKey(call.text("phone")) }
        if (key.isEmpty()) return fail("The enquiry has no number", 400)
        call.store.enquiries.getOrPut(owner) { LinkedHashMap() }[key] = copyOf(call.body).apply { envelope.forEach { remove(it) } }
        return ok()
    }

    private fun saveTag(call: Call): Reply {
        val tag = call.text("tag").ifEmpty { return fail("No tag was sent", 400) }
        call.store.orgTags.getOrPut(call.owner("userPhone")) { LinkedHashMap() }[tag.lowercase()] =
            json("tag" to tag, "colorHex" to call.text("colorHex"))
        return ok()
    }

    private fun registerOrganization(call: Call): Reply {
        val name = call.text("companyName").ifEmpty { return fail("Please enter the company name.") }
        var code: String
        do { code = "ORG" + newId("", 6).uppercase() } while (call.store.organizations.containsKey(code))
        val org = copyOf(call.body).apply { remove("action"); put("orgCode", code); put("owners", jsonArray(listOf(call.text("ownerPhone")))) }
        call.store.organizations[code] = org
        return ok("orgCode" to code, "message" to "Company $name registered")
    }

    /** The last owner can't leave; anyone else is taken off the owners. */
    private fun leaveOrganization(call: Call): Reply {
        val org = call.store.organizations[call.text("orgCode").uppercase()] ?: return fail("No such organisation", 404)
        val owners = org.optJSONArray("owners") ?: JSONArray()
        val me = phoneKey(call.text("ownerPhone").ifEmpty { call.account?.phone.orEmpty() })
        val index = (0 until owners.length()).firstOrNull { phoneKey(owners.optString(it)) == me }
            ?: return fail("This number is not an owner of the organisation", 403)
        if (owners.length() == 1) return fail("You are the last owner; add another owner before leaving.", 409)
        owners.remove(index)
        return ok()
    }

    private fun seat(call: Call): JSONObject? = call.store.staffSeats[call.text("pairingCode").uppercase()]

    private fun unknownSeat() = fail("That pairing code is not on any team.", 404)

    private fun saveSeat(call: Call): Reply {
        val code = call.text("pairingCode").uppercase().ifEmpty { return fail("No pairing code was sent", 400) }
        val seat = call.store.staffSeats.getOrPut(code) { json("addedAt" to System.currentTimeMillis()) }
        call.body.keys().forEach { key -> if (key !in envelope) seat.put(key, call.body.get(key)) }
        if (call.body.has("pairingStatus")) seat.put("status", call.text("pairingStatus"))
        seat.put("pairingCode", code)
        if (!seat.has("parentPhone")) seat.put("parentPhone", call.account?.phone.orEmpty())
        if (!seat.has("targetMonth")) seat.put("targetMonth", YearMonth.now().toString())
        return ok(
            "pairingCode" to code, "seatPersistedToCloud" to true, "seatLedgerAppended" to false,
            "managerBillingCycleId" to "cycle-" + YearMonth.now(),
        )
    }

    private fun joinSeat(call: Call): Reply {
        val seat = seat(call) ?: return unknownSeat()
        seat.put("staffPhone", call.text("staffPhone")).put("deviceModel", call.text("deviceModel"))
            .put("deviceId", call.text("deviceId")).put("status", "PAIRED").put("pairingStatus", "PAIRED")
        val org = call.store.organizations.values.firstOrNull { o ->
            val owners = o.optJSONArray("owners") ?: JSONArray()
            (0 until owners.length()).any { phoneKey(owners.optString(it)) == phoneKey(seat.optString("parentPhone")) }
        }
        if (!seat.has("parentCompanyName") && org != null) seat.put("parentCompanyName", org.optString("companyName"))
        return ok("staff" to copyOf(seat))
    }

    private fun addProgress(call: Call): Reply {
        val seat = seat(call) ?: return unknownSeat()
        val achieved = seat.optDouble("monthlySalesAchieved", 0.0) + call.number("additionalRevenue")
        val deals = seat.optInt("achievedDealsCount", 0) + call.long("additionalDeals").toInt()
        val target = seat.optDouble("monthlySalesTarget", 0.0)
        seat.put("monthlySalesAchieved", achieved).put("achievedDealsCount", deals)
            .put("calculatedIncentive", achieved * seat.optDouble("commissionRatePercent", 0.0) / 100.0)
            .put("incentiveStatus", if (target > 0.0 && achieved >= target) "ELIGIBLE" else "PENDING")
        return ok("staff" to copyOf(seat))
    }

    private fun telemetry(call: Call): Reply {
        val seat = seat(call) ?: return unknownSeat()
        listOf("totalCallsToday", "totalTalkTimeSeconds", "batteryLevel", "leadsGenerated", "latitude", "longitude",
            "accuracy", "locationAddress", "locationTimestamp").forEach { key -> call.body.opt(key)?.let { seat.put(key, it) } }
        seat.put("isOnline", 1)
        if (call.number("latitude") != 0.0 || call.number("longitude") != 0.0) {
            FamilyActions.recordLocation(call.store, seat.optString("staffPhone"), json(
                "latitude" to call.number("latitude"), "longitude" to call.number("longitude"), "accuracy" to call.number("accuracy"),
                "batteryLevel" to call.long("batteryLevel", 100), "addressText" to call.text("locationAddress"),
                "timestamp" to call.long("locationTimestamp", System.currentTimeMillis()),
            ))
        }
        return ok()
    }

    /** The call history in the profile backup of the phone [devicePhone]. */
    private fun restoreCallLogs(call: Call): Reply {
        val backup = call.store.backups[phoneKey(call.text("devicePhone"))]
            ?: return ok("logs" to JSONArray(), "message" to "This phone has no backup yet.")
        return ok("logs" to JSONArray((backup.data.optJSONArray("callLogs") ?: JSONArray()).toString()))
    }
}
