/*
 * Backend stand-in, the rest: one-to-one chat between numbers (with blocking), the vault's cloud
 * files (copies sent up, their downloads and deletes), learning content (none is published unless
 * a test adds some), the update manifest (no release is published unless a test publishes one),
 * and plain stand-ins for what no package here can do: the mail relay, the voice helper, partner
 * coupons and the billing portal page.
 */
package standin.backend

import org.json.JSONObject

object OtherActions {
    val table: Map<String, (Call) -> Reply> = mapOf(
        "send_chat_message" to ::sendChat,
        "get_chat_messages" to ::chatMessages,
        "block_chat_user" to { call ->
            call.store.chatBlocks.getOrPut(chatKey(call.text("blocker_phone"))) { mutableSetOf() } += chatKey(call.text("blocked_phone")); ok()
        },
        "unblock_chat_user" to { call -> call.store.chatBlocks[chatKey(call.text("blocker_phone"))]?.remove(chatKey(call.text("blocked_phone"))); ok() },
        "webmail_send_email" to { _ -> fail("The backend stand-in has no mail relay, so the message was not sent.") },
        "get_learning_content" to { call ->
            ok("content" to (call.store.learningContent[call.text("module")]?.let(::copyOf) ?: JSONObject()),
                "message" to "Backend stand-in: only content a test published is served.")
        },
        "vault_delete_cloud_file" to { call ->
            val file = call.store.files[call.text("fileId")]
            if (file != null && file.owner == call.owner("userPhone")) { call.store.files.remove(call.text("fileId")); ok() } else fail("No such file", 404)
        },
        "vault_upload_cloud_file" to ::uploadVaultFile,
        "authorize_download_vault_file" to ::authorizeDownload,
        "venom_ai_query" to { call ->
            ok("spokenResponse" to "The voice helper here is a stand-in with no assistant behind it, so \"${call.text("prompt").take(80)}\" got no answer.")
        },
        "get_user_scratch_coupons" to { _ -> ok("hasCoupon" to false, "message" to "No brand coupons: the coupon service is a stand-in here.") },
        "claim_scratch_coupon" to { _ -> fail("No such coupon: the coupon service is a stand-in here.", 404) },
    )

    /** The number the chat code sends, as its cleanPhone keeps it. */
    private fun chatKey(raw: String): String = phoneKey(raw)

    private fun sendChat(call: Call): Reply {
        val sender = call.text("sender_phone")
        val recipient = call.text("recipient_phone")
        val text = call.text("message_text")
        if (chatKey(sender).isEmpty() || chatKey(recipient).isEmpty() || text.isEmpty()) return fail("The message needs a sender, a recipient and text.", 400)
        if (call.store.chatBlocks[chatKey(recipient)]?.contains(chatKey(sender)) == true) return fail("You have been blocked by this user.")
        val message = json(
            "id" to (call.store.chatMessages.size + 1L), "sender_phone" to sender, "recipient_phone" to recipient,
            "sender_name" to call.text("sender_name"), "message_text" to text, "status" to "DELIVERED",
            "created_at_ms" to System.currentTimeMillis(),
        )
        call.store.chatMessages += message
        return ok("messageId" to message.optLong("id"))
    }

    private fun chatMessages(call: Call): Reply {
        val pair = setOf(chatKey(call.text("user_phone")), chatKey(call.text("peer_phone")))
        val rows = call.store.chatMessages.filter { setOf(chatKey(it.optString("sender_phone")), chatKey(it.optString("recipient_phone"))) == pair }
        return ok("messages" to jsonArray(rows.takeLast(call.long("limit", 50).toInt()).map(::copyOf)))
    }

    /**
     * A vault file's cloud copy: the Base64 `content` kept under the vault's own file id for the
     * signed-in account; the answer is the file's share address on the app's file host.
     */
    private fun uploadVaultFile(call: Call): Reply {
        val account = call.account ?: return fail("Session required", 401)
        val id = call.text("fileId")
        val bytes = runCatching { java.util.Base64.getMimeDecoder().decode(call.text("content")) }.getOrNull()
        if (id.isEmpty() || bytes == null || bytes.isEmpty()) return fail("The copy needs a file id and its content.", 400)
        val owner = ownerKey(account.phone).ifEmpty { account.email.lowercase() }
        call.store.files[id] = StoredFile(owner, call.text("fileName").ifEmpty { id }, call.text("mimeType").ifEmpty { "application/octet-stream" }, bytes)
        return ok("cloudUrl" to "https://files.example/f/" + java.net.URLEncoder.encode(id, "UTF-8"))
    }

    private fun authorizeDownload(call: Call): Reply {
        val account = call.account ?: return fail("Session required", 401)
        val id = call.text("fileId")
        val file = call.store.files[id]
        val mine = file != null && file.owner == ownerKey(account.phone).ifEmpty { account.email.lowercase() }
        if (!mine) return ok("authorized" to false)
        return ok("authorized" to true, "downloadUrl" to "${call.store.baseUrl}/file.php?id=$id", "fileName" to file!!.name, "mimeType" to file.mimeType)
    }

    /** `file.php?id=…` and `f/<id>`: the stored bytes. */
    fun download(call: Call): Reply {
        val id = call.query["id"] ?: call.path.substringAfter("/f/")
        val file = call.store.files[id] ?: return fail("No such file", 404)
        return Reply(200, file.bytes, file.mimeType)
    }

    /**
     * `version.json`: the release a test published, else none, which the updater reads as
     * "nothing newer".
     */
    fun publishedRelease(call: Call): Reply =
        Reply(200, (call.store.publishedRelease?.let(::copyOf)
            ?: json("playStoreVersionCode" to 0, "note" to "Backend stand-in: no release is published here.")).toString())

    /** `feature_consent.php?feature=…`: the paid-feature consent page, answering through the app's callback links. */
    fun consentPage(call: Call): Reply {
        val feature = java.net.URLEncoder.encode(call.text("feature"), "UTF-8")
        return Reply(
            200,
            "<!doctype html><html><body><h1>Paid feature</h1><p>${call.text("feature").replace("<", "&lt;")} is billed to your " +
                "account while it runs. (Page served by the backend stand-in.)</p>" +
                "<p><a href=\"whocallerconsent://accept?feature=$feature\">I agree</a> · " +
                "<a href=\"whocallerconsent://decline?feature=$feature\">No thanks</a></p></body></html>",
            "text/html; charset=utf-8",
        )
    }

    /** `portal.html` and other pages: a plain page saying what this is. */
    fun page(call: Call): Reply = Reply(
        200,
        "<!doctype html><html><body><h1>Backend stand-in</h1><p>This page (${call.path}) is served by the app's backend " +
            "stand-in. It takes no payments and records no consent.</p></body></html>",
        "text/html; charset=utf-8",
    )
}
