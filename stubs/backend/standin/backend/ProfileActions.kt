/*
 * Backend stand-in, the user's own data: the public social profile (handle, links, pictures,
 * gallery), contact pictures, the Instagram auto-reply rules, the profile backup and its restore
 * (whole or only what changed since a time), the uploaded address book that other lookups draw
 * shared names from, and the phone book backup (sent as changes since a cursor).
 */
package standin.backend

import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

object ProfileActions {
    val table: Map<String, (Call) -> Reply> = mapOf(
        "save_social_profile" to ::saveProfile,
        "publish_social_profile" to ::saveProfile,
        "get_social_profile" to ::getProfile,
        "check_handle" to ::checkHandle,
        "check_handle_available" to ::checkHandle,
        "update_social_link" to ::updateLink,
        "delete_social_link" to ::deleteLink,
        "upload_cover_photo" to { call -> uploadPicture(call, "coverBase64", "coverPhotoUrl") },
        "upload_profile_photo" to { call -> uploadPicture(call, "photoBase64", "photoUrl") },
        "add_gallery_photo" to ::addGalleryPhoto,
        "upload_contact_photo" to ::uploadContactPhoto,
        "delete_cover_photo" to { call -> clearPicture(call, "coverPhotoUrl") },
        "delete_profile_photo" to { call -> clearPicture(call, "photoUrl") },
        "delete_gallery_photo" to ::deleteGalleryPhoto,
        "save_instagram_rule" to ::saveRule,
        "get_instagram_rules" to { call -> ok("rules" to jsonArray(call.store.instagramRules[call.text("deviceId")].orEmpty().map(::copyOf))) },
        "simulate_instagram_dm" to ::simulateDm,
        "backup_profile_data" to ::backup,
        "restore_profile_data" to ::restore,
        "sync_shared_address_book" to ::uploadAddressBook,
        "upload_phonebook_backup_delta" to ::uploadPhonebookDelta,
        "get_shared_address_book" to ::addressBook,
    )

    /** Who a profile belongs to: its number key, else its e-mail. */
    private fun ownerOf(profile: JSONObject) = ownerKey(profile.optString("phone")).ifEmpty { profile.optString("email").lowercase() }

    private fun findProfile(call: Call): JSONObject? {
        val store = call.store
        call.text("handle").lowercase().takeIf { it.isNotEmpty() }?.let { store.profiles[it] }?.let { return it }
        val phone = phoneKey(call.text("phone"))
        val email = call.text("email").lowercase()
        return store.profiles.values.firstOrNull {
            (phone.isNotEmpty() && phoneKey(it.optString("phone")) == phone) || (email.contains('@') && it.optString("email").lowercase() == email)
        }
    }

    private fun visibility(call: Call, vararg keys: String): Boolean = keys.any { call.flag(it) }

    private fun saveProfile(call: Call): Reply {
        val handle = call.text("handle").trim().lowercase()
        if (handle.length < 3) return fail("Username must be at least 3 characters.")
        val owner = ownerKey(call.text("phone")).ifEmpty { call.text("email").lowercase() }
        val existing = call.store.profiles[handle]
        if (existing != null && ownerOf(existing) != owner) return fail("That username is already taken.")
        // A profile the same person kept under another handle moves to the new one.
        val previous = existing ?: call.store.profiles.entries.firstOrNull { ownerOf(it.value) == owner && owner.isNotEmpty() }
            ?.also { call.store.profiles.remove(it.key) }?.value
        val links = JSONArray()
        (call.body.optJSONArray("links") ?: JSONArray()).forEachObject { l ->
            links.put(json("id" to links.length() + 1, "title" to l.optString("title"), "url" to l.optString("url"), "icon" to l.optString("icon")))
        }
        (call.body.optJSONArray("linksJson") ?: JSONArray()).forEachObject { l ->
            links.put(json("id" to links.length() + 1, "title" to l.optString("platformName"), "url" to l.optString("platformUrl"), "icon" to "WEB"))
        }
        val profile = json(
            "handle" to handle, "displayName" to call.text("displayName"), "headline" to call.text("headline"),
            "bio" to call.text("bio", "bioText"), "phone" to call.text("phone"), "email" to call.text("email"),
            "avatarEmoji" to call.text("avatarEmoji"),
            "photoUrl" to call.text("photoUrl").ifEmpty { previous?.optString("photoUrl").orEmpty() },
            "coverPhotoUrl" to call.text("coverPhotoUrl").ifEmpty { previous?.optString("coverPhotoUrl").orEmpty() },
            "is_email_public" to visibility(call, "is_email_public", "isEmailPublic"),
            "is_phone_public" to visibility(call, "is_phone_public", "isPhonePublic"),
            "isSimVerified" to call.text("isSimVerified").ifEmpty { previous?.optString("isSimVerified").orEmpty() }.ifEmpty { null },
            "isVerified" to 0, "links" to links, "products" to (call.body.optJSONArray("products") ?: JSONArray()),
            "gallery" to (previous?.optJSONArray("gallery") ?: JSONArray()),
        )
        call.store.profiles[handle] = profile
        return ok(
            "profileUrl" to "${call.store.baseUrl}/u/$handle", "isVerified" to false, "contactVisibilityStored" to true,
            "isEmailPublic" to profile.optBoolean("is_email_public"), "isPhonePublic" to profile.optBoolean("is_phone_public"),
        )
    }

    /** The profile; its number and e-mail only when public or asked for by their owner. */
    private fun getProfile(call: Call): Reply {
        val profile = findProfile(call) ?: return fail("Profile not found")
        val out = copyOf(profile)
        val asker = ownerKey(call.text("phone")).ifEmpty { call.text("email").lowercase() }
        val isOwner = asker.isNotEmpty() && asker == ownerOf(profile)
        if (!isOwner && !profile.optBoolean("is_phone_public")) out.put("phone", "")
        if (!isOwner && !profile.optBoolean("is_email_public")) out.put("email", "")
        return ok("profile" to out, "links" to (profile.optJSONArray("links") ?: JSONArray()))
    }

    private fun checkHandle(call: Call): Reply {
        val handle = call.text("handle").trim().lowercase()
        if (handle.length < 3) return ok("available" to false, "message" to "Username must be at least 3 characters.")
        val holder = call.store.profiles[handle]
        val asker = ownerKey(call.text("phone")).ifEmpty { call.text("email").lowercase() }
        val available = holder == null || (asker.isNotEmpty() && ownerOf(holder) == asker)
        return ok("available" to available, "message" to if (available) "Username is available!" else "Username is already taken.")
    }

    private fun updateLink(call: Call): Reply {
        val profile = findProfile(call) ?: return fail("Profile not found")
        val links = profile.optJSONArray("links") ?: JSONArray().also { profile.put("links", it) }
        // Link ids are numbers, as the app keeps them; a new one is one past the highest.
        val id = call.text("id").ifEmpty { "${((0 until links.length()).maxOfOrNull { links.optJSONObject(it)?.optInt("id") ?: 0 } ?: 0) + 1}" }
        val link = json("id" to id, "title" to call.text("title"), "url" to call.text("url"), "icon" to call.text("icon"))
        val index = (0 until links.length()).firstOrNull { links.optJSONObject(it)?.optString("id") == id }
        if (index != null) links.put(index, link) else links.put(link)
        return ok("link" to link)
    }

    private fun removeFrom(array: JSONArray?, id: String): Boolean {
        array ?: return false
        val index = (0 until array.length()).firstOrNull { array.optJSONObject(it)?.optString("id") == id } ?: return false
        array.remove(index)
        return true
    }

    private fun deleteLink(call: Call): Reply {
        val profile = findProfile(call) ?: return fail("Profile not found")
        return if (removeFrom(profile.optJSONArray("links"), call.text("id"))) ok() else fail("Delete failed: no such link")
    }

    /** Keeps the Base64 picture in [field] of the body as a file; null when none was sent. */
    private fun storePicture(call: Call, field: String, owner: String): String? {
        val bytes = runCatching { Base64.getMimeDecoder().decode(call.text(field)) }.getOrNull()?.takeIf { it.isNotEmpty() } ?: return null
        val id = newId("img_", 16)
        call.store.files[id] = StoredFile(owner, "$id.jpg", "image/jpeg", bytes)
        return "${call.store.baseUrl}/file.php?id=$id"
    }

    /** A profile or cover picture: stored, and set on the profile when there is one. */
    private fun uploadPicture(call: Call, field: String, profileField: String): Reply {
        val url = storePicture(call, field, ownerKey(call.text("phone"))) ?: return fail("No picture was sent")
        findProfile(call)?.put(profileField, url)
        return ok(profileField to url, "photoUrl" to url)
    }

    private fun addGalleryPhoto(call: Call): Reply {
        val profile = findProfile(call) ?: return fail("Profile not found")
        val url = storePicture(call, "photoBase64", ownerKey(call.text("phone"))) ?: return fail("No picture was sent")
        val gallery = profile.optJSONArray("gallery") ?: JSONArray().also { profile.put("gallery", it) }
        val nextId = (0 until gallery.length()).maxOfOrNull { gallery.optJSONObject(it)?.optInt("id") ?: 0 }?.plus(1) ?: 1
        val photo = json("id" to nextId, "handle" to profile.optString("handle"), "photoUrl" to url,
            "caption" to call.text("caption"), "createdAt" to System.currentTimeMillis())
        gallery.put(photo)
        return ok("photo" to copyOf(photo))
    }

    /** A contact's picture, kept for the signed-in account under the contact's number. */
    private fun uploadContactPhoto(call: Call): Reply {
        val account = call.account ?: return fail("Session required", 401)
        val url = storePicture(call, "photoBase64", ownerKey(account.phone)) ?: return fail("No picture was sent")
        return ok("photoUrl" to url, "phone" to call.text("phone"))
    }

    private fun clearPicture(call: Call, field: String): Reply {
        val profile = findProfile(call) ?: return fail("Profile not found")
        profile.put(field, "")
        return ok()
    }

    private fun deleteGalleryPhoto(call: Call): Reply {
        val profile = findProfile(call) ?: return fail("Profile not found")
        return if (removeFrom(profile.optJSONArray("gallery"), call.text("id"))) ok() else fail("No such gallery photo")
    }

    private fun saveRule(call: Call): Reply {
        val rules = call.store.instagramRules.getOrPut(call.text("deviceId")) { mutableListOf() }
        val keywords = call.text("triggerKeywords")
        rules.removeAll { it.optString("triggerKeywords").equals(keywords, ignoreCase = true) }
        val rule = json(
            "id" to newId("rule_", 8), "instagramUsername" to call.text("instagramUsername"), "triggerKeywords" to keywords,
            "replyMessage" to call.text("replyMessage"), "requireFollow" to call.long("requireFollow"),
            "linkUrl" to call.text("linkUrl"), "isActive" to call.long("isActive", 1),
        )
        rules += rule
        return ok("ruleId" to rule.optString("id"))
    }

    /** What the first active rule whose keyword is in the comment would send back. */
    private fun simulateDm(call: Call): Reply {
        val comment = call.text("comment").lowercase()
        val rule = call.store.instagramRules[call.text("deviceId")].orEmpty().firstOrNull { rule ->
            rule.optLong("isActive") == 1L &&
                rule.optString("triggerKeywords").split(',').map { it.trim().lowercase() }.any { it.isNotEmpty() && comment.contains(it) }
        } ?: return ok("matched" to false, "message" to "No rule matches that comment.")
        val reply = listOf(rule.optString("replyMessage"), rule.optString("linkUrl")).filter { it.isNotBlank() }.joinToString("\n")
        return ok("matched" to true, "username" to call.text("username"), "reply" to reply, "dmPreview" to reply, "rule" to copyOf(rule))
    }

    private fun backup(call: Call): Reply {
        val owner = call.owner("userPhone", "userEmail", "deviceId").ifEmpty { return fail("No account to back up for") }
        val data = call.obj("backupData") ?: return fail("No backup data was sent")
        val now = System.currentTimeMillis()
        val stored = call.store.backups.getOrPut(owner) { Backup() }
        if (!call.flag("incrementalDelta")) {
            stored.data.keys().asSequence().toList().filter { !data.has(it) }.forEach { stored.data.remove(it); stored.partChangedAt[it] = now }
        }
        data.keys().forEach { key ->
            val value = data.get(key)
            if (stored.data.opt(key)?.toString() != value.toString()) stored.partChangedAt[key] = now
            stored.data.put(key, value)
        }
        stored.updatedAt = now
        return ok("updatedAt" to now)
    }

    private fun restore(call: Call): Reply {
        val stored = call.store.backups[call.owner("userPhone", "userEmail", "deviceId")]
            ?: return fail("No cloud backup found for this account")
        val since = call.long("since")
        if (since <= 0L) return ok("backupData" to copyOf(stored.data), "partial" to false, "updatedAt" to stored.updatedAt)
        val part = JSONObject()
        stored.partChangedAt.filter { it.value > since && stored.data.has(it.key) }.keys.forEach { part.put(it, stored.data.get(it)) }
        return ok("backupData" to JSONObject(part.toString()), "partial" to true, "updatedAt" to stored.updatedAt)
    }

    private fun uploadAddressBook(call: Call): Reply {
        val owner = call.owner("userPhone", "userEmail").ifEmpty { return fail("No account to keep the address book for") }
        val book = call.store.addressBooks.getOrPut(owner) { LinkedHashMap() }
        call.array("contacts").forEachObject { c ->
            val key = phoneKey(c.optString("phone"))
            if (key.isNotEmpty()) book[key] = json("phone" to c.optString("phone"), "name" to c.optString("name"))
        }
        return ok("count" to book.size)
    }

    /** The phone book backup's changes since the last cursor, kept per owner by contact key. */
    private fun uploadPhonebookDelta(call: Call): Reply {
        val owner = call.owner("ownerPhone", "deviceId").ifEmpty { return fail("No account to keep the phone book for") }
        val book = call.store.phonebookBackups.getOrPut(owner) { LinkedHashMap() }
        val accepted = mutableListOf<String>()
        call.array("entries").forEachObject { e ->
            val key = e.optString("contactKey")
            if (key.isNotEmpty()) {
                book[key] = json("contactKey" to key, "phone" to e.optString("phone"), "name" to e.optString("name"),
                    "contentHash" to e.optString("contentHash"), "updatedAt" to e.optLong("updatedAt"))
                accepted += key
            }
        }
        val deleted = call.array("deletedKeys").let { arr -> (0 until arr.length()).map { arr.optString(it) } }
        deleted.forEach { book.remove(it) }
        val now = System.currentTimeMillis()
        return ok("acceptedKeys" to jsonArray(accepted), "acceptedDeletedKeys" to jsonArray(deleted), "cursor" to now.toString(), "serverTimestamp" to now)
    }

    private fun addressBook(call: Call): Reply {
        val owner = call.owner("userPhone", "userEmail")
        val parent = call.store.staffSeats.values.firstOrNull { phoneKey(it.optString("staffPhone")) == owner && owner.isNotEmpty() }
            ?.optString("parentPhone").orEmpty()
        val rows = call.store.addressBooks[owner].orEmpty().values.map {
            copyOf(it).put("staff_parent_phone", parent).put("workflow_status", "")
        }
        return ok("contacts" to jsonArray(rows))
    }
}
