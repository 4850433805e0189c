package com.example.util

/** The access state of the operations console. */
enum class AdminPortalAccessState { OPEN, SIGN_IN_REQUIRED, ADMIN_REQUIRED }
