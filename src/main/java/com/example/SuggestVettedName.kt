/*
 * Stores the vetted form of a verified name in the repository and in the fast name cache, keyed by
 * phone.
 */
package com.example

import com.example.util.FastCacheManager

/** Suggests the vetted name for the verified number and caches it. */
suspend fun suggestVettedName(activity: CallActivity, verifiedName: String, verifiedPhone: String) {
  val vettedName = vettedNameFor(verifiedName, verifiedPhone)
  // A blank vetted name skips both writes.
  if (vettedName.isBlank()) return
  val repo = activity.awaitRepository()
  repo.suggestName(verifiedPhone, vettedName)
  FastCacheManager.putFastName(verifiedPhone, vettedName)
}
