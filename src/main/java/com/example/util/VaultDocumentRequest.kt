/*
 * An incoming link to a vault document: the file it names, the token that may open it, and the
 * address it came in as (for the browser fallback).
 */
package com.example.util

data class VaultDocumentRequest(
    val fileId: String,
    val token: String?,
    val sourceUri: String
)
