/*
 * Lists the mail-sending backends that an EmailApiConfig can select.
 */
package com.example.util

enum class EmailApiProvider {
    SENDGRID,
    MAILGUN,
    CUSTOM_SMTP_API
}
