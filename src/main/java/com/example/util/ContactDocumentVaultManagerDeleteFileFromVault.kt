/*
 * Sends a JSON POST on the IO dispatcher that names the vault file, the contact and the account,
 * after attaching vault session auth. The function returns nothing and reports its outcome only
 * through logs. If auth cannot be applied, the connection is dropped before any body is written.
 * Every exception is caught, so callers never see the call fail.
 */
package com.example.util

import android.content.Context
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Asks the cloud API to purge the cloud copy of a vault file through
 * `action=vault_delete_cloud_file`.
 */
internal suspend fun deleteFileFromVault(file: ContactDocumentVaultManager.ContactVaultFile, context: Context) {
    withContext(Dispatchers.IO) {
        try {
            val endpoint = URL("${AppConfig.cloudApiUrl}?action=vault_delete_cloud_file")
            val connection = endpoint.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            // An unreachable or stalled server raises a timeout exception, and the catch block
            // below logs it.
            connection.connectTimeout = 8000
            connection.readTimeout = 12000
            // This must be set before outputStream is requested, or the request cannot carry a
            // body.
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")

            // When applyVaultSessionAuth returns false, nothing is written and the block exits
            // without sending a request.
            if (!ContactDocumentVaultManager.applyVaultSessionAuth(connection)) {
                SafeLog.w("ContactDocVault", "The cloud copy of the file was not deleted: there is no signed-in account")
                connection.disconnect()
                return@withContext
            }

            // If there is no current user, uid is sent as an empty string rather than being left
            // out.
            val user = SessionAuthManager.currentUser.value
            val payload = JSONObject()
                .put("fileId", file.fileId)
                .put("fileName", file.fileName)
                .put("phone", file.phone)
                .put("userPhone", ContactDocumentVaultManager.getAccountMobileNumber(context))
                .put("accountNamespace", ContactDocumentVaultManager.getDriveAccountNamespace(context))
                .put("cloudUrl", file.cloudUrl)
                .put("uid", user?.uid ?: "")

            OutputStreamWriter(connection.outputStream, "UTF-8").use { writer ->
                writer.write(payload.toString())
                writer.flush()
            }
            // Reading responseCode completes the request and waits for the reply. The status is
            // only logged, never compared against success codes.
            val code = connection.responseCode
            SafeLog.i("ContactDocVault", "Cloud file purge response for ${file.fileName}: $code")
            connection.disconnect()
        } catch (e: Exception) {
            // Cloud deletion failures are only logged.
            SafeLog.w("ContactDocVault", "Background cloud deletion warning: ${e.message}")
        }
    }
}
