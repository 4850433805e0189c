/*
 * Upserts one contact through insertOrUpdate; a null dao returns without writing, and an Exception
 * is logged only by its class name, so callers never see it.
 */
package com.example.util

import com.example.data.dao.BusinessCrmDao
import com.example.data.model.BusinessContactEntity

/** Best-effort write into the phone's own book; the absence of a local
 *  database (or a storage error) must never fail the operation itself. */
internal suspend fun persistToLocalBook(dao: BusinessCrmDao?, contact: BusinessContactEntity) {
    if (dao == null) return
    try {
        dao.insertOrUpdate(contact)
    } catch (e: Exception) {
        SafeLog.w("CloudBusinessCrm", "A contact could not be written to the phone's own book: ${e.javaClass.simpleName}")
    }
}
