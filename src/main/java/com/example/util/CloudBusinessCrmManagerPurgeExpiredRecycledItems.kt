/*
 * These extension functions on CloudBusinessCrmManager keep a business contact list in step
 * between the phone and a shared workspace. The remote functions first check whether the shared
 * workspace is on. When it is off they only schedule a local cache save, and a replace also flags
 * the contact as pending share. When it is on they post a JSON body to PRIMARY_URL with an action
 * query parameter, and on acceptance they schedule the cache save. Rejections and thrown
 * exceptions go through reportFailure, and thrown exceptions count as the OFFLINE kind; the
 * local-book functions only call the DAO and log any exception.
 */
package com.example.util

import android.content.Context
import com.example.data.dao.BusinessCrmDao
import com.example.data.model.BusinessContactEntity
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * بدنه‌های کاریِ مدیر CRM تجاریِ ابری برای هم‌گام‌سازی با فهرست مشترک
 * و تمیزکاریِ فهرست خودِ گوشی.
 */

internal suspend fun CloudBusinessCrmManager.purgeExpiredRecycledItems(context: Context, onError: (String) -> Unit, olderThan: Long) {
        try {
            // When the shared workspace is off, nothing is sent and no error is reported.
            if (!sharedWorkspaceOn(context)) {
                // حالت مشترک خاموش است: فقط پروندهٔ محلی ذخیره می‌شود.
                scheduleCachePersist(context)
                return
            }
            val account = resolveAccountPhone(context)
            val payload = JSONObject().apply {
                put("olderThan", olderThan)
                put("userPhone", account)
                put("deviceId", cachedDeviceId)
            }
            // olderThan is passed through unchanged, so the cutoff uses whatever unit the caller
            // supplies.
            val endpoint = PRIMARY_URL + "?action=purge_expired_business_crm"
            val result = executeHttpPost(endpoint, payload.toString())
            if (result.accepted) {
                scheduleCachePersist(context)
            } else {
                // A rejected response maps its kind to a purge message, and no cache save is
                // scheduled on this path.
                reportFailure(context, CrmSyncFailure(purgeFailureMessage(result.kind)), onError)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the broad Exception catch below does not swallow it and
            // report a false offline failure.
            throw e
        } catch (e: Exception) {
            SafeLog.e("CloudBusinessCrm", "purgeExpiredRecycledItems could not be completed", e)
            // Any other exception is reported as OFFLINE, whatever its actual cause.
            reportFailure(context, CrmSyncFailure(purgeFailureMessage(CloudFailureKind.OFFLINE)), onError)
        }
    }


/** پاک‌سازی محلیِ فهرست خودِ گوشی — صرفاً تمیزکاری؛ خطا فقط ثبت می‌شود. */
internal suspend fun CloudBusinessCrmManager.purgeLocalBook(dao: BusinessCrmDao, olderThan: Long) {
        try {
            // Only exceptions are caught here, so the caller gets no signal that the purge failed.
            dao.purgeExpiredRecycledItems(olderThan)
        } catch (e: Exception) {
            SafeLog.w("CloudBusinessCrm", "The expired contacts could not be cleared from the phone's own book: ${e.javaClass.simpleName}")
        }
    }


/** حذف یک تماس از فهرست محلی گوشی بر پایهٔ شماره؛ خطا فقط ثبت می‌شود. */
internal suspend fun CloudBusinessCrmManager.removeFromLocalBook(dao: BusinessCrmDao, phone: String) {
        try {
            // A failing delete is logged by exception class name only, never with its message.
            dao.deleteByPhone(phone)
        } catch (e: Exception) {
            SafeLog.w("CloudBusinessCrm", "A contact could not be taken out of the phone's own book: ${e.javaClass.simpleName}")
        }
    }


/**
 * تماسِ تازه در فهرست مشترک نوشته می‌شود؛ اگر نسخه‌های قدیمی داده شده
 * باشند، در *همان* فراخوانی از فهرست مشترک جایگزین می‌شوند.
 */
internal suspend fun CloudBusinessCrmManager.replaceBusinessContact(
        context: Context,
        canonical: BusinessContactEntity,
        oldVariants: Collection<String>,
        onError: (String) -> Unit,
        norm: String
    ) {
        try {
            if (!sharedWorkspaceOn(context)) {
                // The contact is flagged for a later share before the cache save, so it can be
                // sent once the workspace is on.
                markPendingShare(canonical)
                scheduleCachePersist(context)
                return
            }
            val account = resolveAccountPhone(context)
            // With no old variants a plain save action is used; otherwise one replace request
            // carries both, e.g. variants ["a","b"] give
            // {"oldVariants":["a","b"],"canonical":{...}}.
            val result = if (oldVariants.isEmpty()) {
                executeHttpPost(
                    PRIMARY_URL + "?action=save_business_crm_contact",
                    entityToJson(canonical, account, cachedDeviceId).toString()
                )
            } else {
                val payload = JSONObject().apply {
                    put("oldVariants", org.json.JSONArray(oldVariants.toList()))
                    put("canonical", entityToJson(canonical, account, cachedDeviceId))
                }
                executeHttpPost(
                    PRIMARY_URL + "?action=replace_business_crm_contact",
                    payload.toString()
                )
            }
            if (result.accepted) {
                // The pending flag is cleared by the caller-supplied norm, which is not derived
                // from canonical here.
                clearPendingShare(norm)
                scheduleCachePersist(context)
            } else {
                // فهرست مشترک هنوز عقب است؛ تماس برای ارسال دوباره علامت می‌خورد.
                markPendingShare(canonical)
                reportFailure(context, CrmSyncFailure(saveFailureMessage(result.kind)), onError)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            SafeLog.e("CloudBusinessCrm", "replaceBusinessContact could not be completed", e)
            // A thrown error also leaves the contact marked pending, the same as the rejected
            // path.
            markPendingShare(canonical)
            reportFailure(context, CrmSyncFailure(saveFailureMessage(CloudFailureKind.OFFLINE)), onError)
        }
    }


/** تمیزکاریِ فهرست خودِ گوشی — محلی؛ خطا فقط ثبت می‌شود، مثل [purgeLocalBook]. */
internal suspend fun CloudBusinessCrmManager.replaceInLocalBook(
        dao: BusinessCrmDao,
        oldVariants: Collection<String>,
        contact: BusinessContactEntity
    ) {
        try {
            // Unlike replaceBusinessContact, this ignores the workspace switch and always goes
            // straight to the DAO.
            dao.replaceBusinessContact(oldVariants, contact)
        } catch (e: Exception) {
            SafeLog.w("CloudBusinessCrm", "The phone's own book could not be tidied: ${e.javaClass.simpleName}")
        }
    }
