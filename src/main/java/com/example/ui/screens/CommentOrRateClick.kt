/*
 * Sends one request with rating 5 to onCommentClick, falling back to onRateClick. If both are
 * null, nothing happens.
 */
package com.example.ui.screens

internal fun CommentOrRateClick(
    onCommentClick: ((String, String, Float) -> Unit)?,
    onRateClick: ((String, String, Float) -> Unit)?,
    normPhone: String,
    displayName: String,
) {
    (onCommentClick ?: onRateClick)?.invoke(normPhone, displayName, 5f)
}
