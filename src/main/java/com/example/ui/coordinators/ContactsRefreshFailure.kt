package com.example.ui.coordinators

/** Why a contacts refresh could not complete. */
enum class ContactsRefreshFailure {
    /** READ_CONTACTS is not granted. */
    CONTACTS_PERMISSION_MISSING,

    /** The device phonebook could not be read. */
    PHONEBOOK_UNREADABLE,

    /** The local contacts store could not be written or re-read. */
    LOCAL_CONTACTS_UNAVAILABLE
}
