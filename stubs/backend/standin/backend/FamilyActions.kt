/*
 * Backend stand-in, the family circle: groups with their members, saved places (zones) and the
 * arrivals and departures worked out from reported locations, remote family alarms and their
 * states, the children's live location, and the shared family phone book
 * (WhoCallerFamilyDirectory.php), which belongs to the signed-in account's circle.
 */
package standin.backend

import org.json.JSONObject

object FamilyActions {
    val table: Map<String, (Call) -> Reply> = mapOf(
        "create_parental_group" to ::createGroup,
        "add_child_member" to { call -> addMember(call, call.text("role").ifEmpty { "child" }) },
        "join_parental_group" to ::joinGroup,
        "update_parental_member" to ::updateMember,
        "check_child_membership" to ::checkMembership,
        "leave_parental_group" to ::removeMember,
        "remove_parental_member" to ::removeMember,
        "confirm_parent_logs_received" to ::confirmLogs,
        "get_child_location" to ::childLocation,
        "get_family_zones" to { call -> inGroup(call) { g -> ok("zones" to jsonArray(g.zones.values.map(::copyOf))) } },
        "save_family_zone" to ::saveZone,
        "delete_family_zone" to { call -> inGroup(call) { g -> if (g.zones.remove(call.text("zoneId")) != null) ok() else fail("That place is not saved.") } },
        "get_family_zone_events" to { call ->
            inGroup(call) { g -> ok("events" to jsonArray(g.events.filter { it.optLong("occurredAtMs") > call.long("sinceMs") }.map(::copyOf))) }
        },
        "send_family_alarm" to ::sendAlarm,
        "get_family_alarms" to ::alarms,
        "ack_family_alarm" to { call -> setAlarmState(call, call.text("state").ifEmpty { "ACKNOWLEDGED" }) },
        "cancel_family_alarm" to { call -> setAlarmState(call, "CANCELLED") },
        "family_directory_list" to ::listBook,
        "family_directory_add" to ::addToBook,
        "family_directory_archive" to ::archiveFromBook,
    )

    private fun group(call: Call): FamilyGroup? = call.store.groups[call.text("groupCode").trim().uppercase()]

    private inline fun inGroup(call: Call, action: (FamilyGroup) -> Reply): Reply =
        group(call)?.let(action) ?: fail("We couldn't find that family circle. Please check the code.", 200, "groupExists" to false)

    private fun member(name: String, phone: String, role: String) =
        json("memberName" to name, "memberPhone" to phone, "role" to role, "joinedAtMs" to System.currentTimeMillis())

    private fun createGroup(call: Call): Reply {
        var code: String
        do { code = newId("", 6).uppercase() } while (call.store.groups.containsKey(code))
        val phone = call.text("parentPhone", "ownerPhone")
        val group = FamilyGroup(code, call.text("groupName").ifEmpty { "My family" }, call.text("parentName"), phone)
        group.members[phoneKey(phone)] = member(group.parentName, phone, "parent")
        call.store.groups[code] = group
        return ok("groupCode" to code, "groupName" to group.name, "parentName" to group.parentName, "parentPhone" to phone)
    }

    private fun addMember(call: Call, role: String): Reply = inGroup(call) { g ->
        val phone = call.text("memberPhone")
        if (phoneKey(phone).isEmpty()) return@inGroup fail("Please enter the family member's number.")
        g.members[phoneKey(phone)] = member(call.text("memberName"), phone, role)
        ok("member" to copyOf(g.members.getValue(phoneKey(phone))), "groupName" to g.name, "parentName" to g.parentName)
    }

    private fun joinGroup(call: Call): Reply {
        val added = addMember(call, call.text("role").ifEmpty { "child" })
        val g = group(call) ?: return added
        return if (JSONObject(added.body).optBoolean("success")) ok("groupCode" to g.code, "groupName" to g.name, "parentName" to g.parentName, "parentPhone" to g.parentPhone) else added
    }

    private fun updateMember(call: Call): Reply = inGroup(call) { g ->
        val row = g.members[phoneKey(call.text("memberPhone"))] ?: return@inGroup fail("That number is not in the family circle.")
        call.text("memberName").takeIf { it.isNotEmpty() }?.let { row.put("memberName", it) }
        call.text("role").takeIf { it.isNotEmpty() }?.let { row.put("role", it) }
        ok("member" to copyOf(row))
    }

    private fun checkMembership(call: Call): Reply {
        val g = group(call) ?: return fail("This family circle no longer exists.", 200, "memberRemoved" to true, "groupExists" to false)
        val isMember = g.members.containsKey(phoneKey(call.text("memberPhone")))
        return ok("isMember" to isMember, "memberRemoved" to !isMember, "groupExists" to true)
    }

    private fun removeMember(call: Call): Reply = inGroup(call) { g ->
        if (g.members.remove(phoneKey(call.text("memberPhone"))) != null) ok() else fail("That number is not in the family circle.")
    }

    private fun confirmLogs(call: Call): Reply = inGroup(call) { g ->
        val key = phoneKey(call.text("memberPhone"))
        if (!g.members.containsKey(key)) return@inGroup fail("That number is not in the family circle.")
        g.logsConfirmedAt[key] = System.currentTimeMillis()
        ok()
    }

    private fun childLocation(call: Call): Reply = inGroup(call) { g ->
        val key = phoneKey(call.text("memberPhone"))
        if (!g.members.containsKey(key)) return@inGroup fail("That number is not in the family circle.")
        val location = call.store.locations[key] ?: return@inGroup fail("There's no live location to show yet.")
        ok("location" to copyOf(location))
    }

    private fun saveZone(call: Call): Reply = inGroup(call) { g ->
        val id = call.text("zoneId").ifEmpty { newId("zone_", 10) }
        val zone = json(
            "zoneId" to id, "zoneName" to call.text("zoneName"), "zoneLatitude" to call.number("zoneLatitude"),
            "zoneLongitude" to call.number("zoneLongitude"), "radiusMeters" to call.long("radiusMeters", 150),
            "createdByPhone" to (g.zones[id]?.optString("createdByPhone") ?: call.account?.phone ?: g.parentPhone),
            "updatedAtMs" to System.currentTimeMillis(),
        )
        g.zones[id] = zone
        ok("zone" to copyOf(zone))
    }

    /**
     * Records [phone]'s location (from a device's report) and adds an arrival or departure event
     * to each circle it belongs to when it crossed a saved place's edge.
     */
    fun recordLocation(store: Store, phone: String, location: JSONObject) {
        val key = phoneKey(phone)
        if (key.isEmpty()) return
        store.locations[key] = location
        val lat = location.optDouble("latitude")
        val lng = location.optDouble("longitude")
        store.groups.values.filter { it.members.containsKey(key) }.forEach { g ->
            val inside = g.inside.getOrPut(key) { mutableSetOf() }
            g.zones.values.forEach { zone ->
                val now = distanceMeters(lat, lng, zone.optDouble("zoneLatitude"), zone.optDouble("zoneLongitude")) <= zone.optDouble("radiusMeters")
                val id = zone.optString("zoneId")
                if (now != (id in inside)) {
                    if (now) inside += id else inside -= id
                    g.events += json(
                        "eventId" to newId("evt_", 10), "zoneId" to id, "zoneName" to zone.optString("zoneName"),
                        "memberPhone" to phone, "memberName" to g.members.getValue(key).optString("memberName"),
                        "eventType" to if (now) "ARRIVED" else "LEFT", "latitude" to lat, "longitude" to lng,
                        "occurredAtMs" to location.optLong("timestamp", System.currentTimeMillis()),
                    )
                }
            }
        }
    }

    private fun distanceMeters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2).let { it * it } +
            Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2).let { it * it }
        return 6_371_000.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
    }

    private fun sendAlarm(call: Call): Reply = inGroup(call) { g ->
        val recipient = call.text("recipientPhone")
        if (!g.members.containsKey(phoneKey(recipient))) return@inGroup fail("That number is not in the family circle.")
        val now = System.currentTimeMillis()
        val id = call.text("alarmId").ifEmpty { newId("alarm_", 10) }
        val repeat = call.text("repeatType").ifEmpty { "ONCE" }
        val alarm = json(
            "alarmId" to id, "groupCode" to g.code, "senderPhone" to call.text("senderPhone").ifEmpty { call.account?.phone ?: g.parentPhone },
            "fromName" to call.text("fromName"), "recipientPhone" to recipient, "recipientName" to call.text("recipientName"),
            "title" to call.text("title"), "body" to call.text("body"), "hour" to call.long("hour"), "minute" to call.long("minute"),
            "repeatType" to repeat, "repeatsDaily" to !repeat.equals("ONCE", ignoreCase = true),
            "firstTriggerMs" to call.long("firstTriggerMs", now), "state" to "SENT",
            "createdAtMs" to (g.alarms[id]?.optLong("createdAtMs") ?: now), "updatedAtMs" to now,
        )
        g.alarms[id] = alarm
        ok("alarm" to copyOf(alarm))
    }

    private fun alarms(call: Call): Reply = inGroup(call) { g ->
        val key = phoneKey(call.text("memberPhone"))
        val rows = when (call.text("scope").uppercase()) {
            "SENT" -> g.alarms.values.filter { phoneKey(it.optString("senderPhone")) == key }
            "RECEIVED" -> g.alarms.values.filter { phoneKey(it.optString("recipientPhone")) == key && it.optString("state") != "CANCELLED" }
            else -> g.alarms.values.filter { key in setOf(phoneKey(it.optString("senderPhone")), phoneKey(it.optString("recipientPhone"))) }
        }
        ok("alarms" to jsonArray(rows.map(::copyOf)))
    }

    private fun setAlarmState(call: Call, state: String): Reply = inGroup(call) { g ->
        val alarm = g.alarms[call.text("alarmId")] ?: return@inGroup fail("That alarm is not in this family circle.")
        alarm.put("state", state).put("updatedAtMs", System.currentTimeMillis())
        ok("alarm" to copyOf(alarm))
    }

    /** The signed-in account's family phone book: its circle's, or its own when it is in none. */
    private fun bookOf(call: Call): Pair<LinkedHashMap<String, JSONObject>, Account>? {
        val account = call.account ?: return null
        val key = phoneKey(account.phone)
        val circle = call.store.groups.values.firstOrNull { key.isNotEmpty() && it.members.containsKey(key) }
        val scope = circle?.let { "group:" + it.code } ?: ("account:" + account.uid)
        return call.store.familyBooks.getOrPut(scope) { LinkedHashMap() } to account
    }

    private fun listBook(call: Call): Reply {
        val (book, account) = bookOf(call) ?: return fail("Please sign in again to see your family phone book.", 401)
        return ok("contacts" to jsonArray(book.values.map { copyOf(it).put("canArchive", it.optString("addedByUid") == account.uid) }))
    }

    private fun addToBook(call: Call): Reply {
        val (book, account) = bookOf(call) ?: return fail("Please sign in again to see your family phone book.", 401)
        val key = phoneKey(call.text("phone"))
        if (key.isEmpty() || call.text("name").isEmpty()) return fail("Please check what you entered and try again.", 400)
        book[key] = json(
            "contactKey" to key, "displayName" to call.text("name"), "phone" to call.text("phone"),
            "addedByName" to account.name, "addedByUid" to account.uid, "addedAt" to System.currentTimeMillis(),
        )
        return ok("message" to "Added to your family phone book.", "contactKey" to key)
    }

    private fun archiveFromBook(call: Call): Reply {
        val (book, account) = bookOf(call) ?: return fail("Please sign in again to see your family phone book.", 401)
        val key = call.text("contactKey")
        val row = book[key] ?: return fail("We could not find that in your family phone book.", 404)
        if (row.optString("addedByUid") != account.uid) return fail("Only the person who added this contact can take it out.", 403)
        book.remove(key)
        return ok("message" to "Taken out of your family phone book.", "contactKey" to key)
    }
}
