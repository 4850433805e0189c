package com.example.data.model

/**
 * Holds the status codes stored on EnquiryEntity, where NEW is the default.
 */
object EnquiryStatus {
    const val NEW = "NEW"
    const val IN_PROGRESS = "IN_PROGRESS"
    const val CONVERTED_LEAD = "CONVERTED_LEAD"
    const val QUOTED = "QUOTED"
    const val CLOSED = "CLOSED"

    val ALL = listOf(NEW, IN_PROGRESS, CONVERTED_LEAD, QUOTED, CLOSED)
}
