/*
 * Caches a non-empty comment list under the raw phone, and also under the clean and canonical
 * forms when they are not blank.
 */
package com.example.data.repository

import com.example.data.model.PhoneCommentEntity
import com.example.util.FastCacheManager

private fun cacheCommentsForPhone(comments: List<PhoneCommentEntity>, phone: String, clean: String, canonical: String) {
    // An empty list makes no cache call, so existing entries stay untouched.
    if (comments.isNotEmpty()) {
        FastCacheManager.putCachedComments(phone, comments)
        if (clean.isNotBlank()) FastCacheManager.putCachedComments(clean, comments)
        if (canonical.isNotBlank()) FastCacheManager.putCachedComments(canonical, comments)
    }
}
