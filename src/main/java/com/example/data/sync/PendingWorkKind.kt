/*
 * Kinds of queued change, stored in JSON by their name.
 */
package com.example.data.sync

enum class PendingWorkKind { FAVOURITE, FAVOURITE_CATEGORY, CONTACT_LABEL, LABEL_LIST }
