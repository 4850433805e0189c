/*
 * Saves a new enquiry, sends it to cloud sync, then rebuilds the business contact for the
 * enquiry's normalized phone and records an audit event. The contact comes from contactMap, then
 * from deduplicatedBusinessContacts, or is created from the typed name and company. The resulting
 * contact is handed to FastCacheManager.
 */
package com.example.ui.screens

internal suspend fun saveEnquiryAndSync(
    db: com.example.data.db.WhoCallerDatabase,
    newEnq: com.example.data.model.EnquiryEntity,
    context: android.content.Context,
    norm: String,
    contactMap: Map<String, com.example.data.model.BusinessContactEntity>,
    deduplicatedBusinessContacts: List<com.example.data.model.BusinessContactEntity>,
    name: String,
    company: String,
) {
    db.enquiryDao().insertEnquiry(newEnq)

    // Cloud Sync Enquiry
    com.example.util.CloudBusinessCrmManager.syncEnquiryToCloud(context, newEnq)

    // Update BusinessContactEntity
    val cloudContact =
        com.example.util.CloudBusinessCrmManager
            .getContactByPhone(norm)
    // A null cloud result skips this step. A cloud copy flagged deleted is restored by phone
    // before the local contact is rebuilt.
    if (cloudContact != null && cloudContact.isDeleted) {
        com.example.util.CloudBusinessCrmManager
            .restoreFromRecycleBin(context, norm)
    }

    // contactMap is checked first. The fallback normalizes each listed contact's phone before
    // comparing, and the first match is used.
    val existing =
        contactMap[norm]
            ?: deduplicatedBusinessContacts.find {
                com.example.util.PhoneNumberNormalizer
                    .normalize(it.phone) == norm
            }

    val entity =
        existing ?: com.example.data.model.BusinessContactEntity(
            phone = norm,
            name = name.trim(),
            company = company.trim(),
        )

    // A non-blank existing name or company wins over the typed one. For example, an existing blank
    // name with typed " Lead " gives "Lead". The deleted flag and deletedAt are reset so the
    // contact counts as live.
    val updatedEntity =
        entity.copy(
            phone = norm,
            name = (existing?.name?.takeIf { it.isNotBlank() } ?: name).trim(),
            company = (existing?.company?.takeIf { it.isNotBlank() } ?: company).trim(),
            isDeleted = false,
            deletedAt = 0L,
        )
    com.example.util.FastCacheManager
        .putBusinessContact(updatedEntity)

    // Audit Trail
    com.example.util.ActionAuditTrailManager.logEvent(
        context = context,
        action = com.example.util.AuditActionType.ENQUIRY_CREATE,
        entityType = "ENQUIRY",
        entityId = newEnq.enquiryNumber,
        details = "Created enquiry ${newEnq.enquiryNumber} (${newEnq.title}) for ${newEnq.phone}",
    )
}
