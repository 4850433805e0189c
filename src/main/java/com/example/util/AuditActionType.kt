/*
 * Enumerates the audit event kinds. AuditLogEntry stores each one by name, so renaming a constant
 * makes older saved entries read back as SYSTEM_INTEGRITY_CHECK.
 */
package com.example.util

/**
 * All recordable audit events.
 */
enum class AuditActionType {
    DATA_LOAD,
    DATA_UNLOAD,
    
    PIN_CONTACT,
    UNPIN_CONTACT,
    
    ENQUIRY_CREATE,
    ENQUIRY_UPDATE,
    ENQUIRY_CONVERT_LEAD,
    ENQUIRY_DELETE,
    ENQUIRY_MOVE_RECYCLE_BIN,
    ENQUIRY_RESTORE,
    
    RECYCLE_BIN_PURGE,
    CRM_CONTACT_CREATE,
    CRM_CONTACT_UPDATE,
    CRM_STAGE_TRANSITION,
    
    AUTH_LOGIN,
    AUTH_LOGOUT,
    SETTINGS_CHANGE,
    
    SYSTEM_INTEGRITY_CHECK
}
