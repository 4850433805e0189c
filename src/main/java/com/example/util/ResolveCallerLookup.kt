/*
 * Resolves a raw phone number to a ResolvedCaller by trying sources in a fixed order: the fast
 * saved-name lookup, an in-memory answer cache, then a Room query and a background lookup run
 * together, then the shared directory, then the cloud service. A later source is only asked while
 * no name has been found, and the spam flag and ratings are merged across sources. The final
 * answer is cached under the normalized key. A usable looked-up name is stored in the fast lookup
 * map under both number forms, and listeners are told when the name differs from the cached one.
 */
package com.example.util

import android.content.Context
import com.example.data.api.HostingerSyncService
import com.example.data.repository.DirectoryReviewKeeper
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

suspend fun ContactLookupHelper.resolveCallerLookup(
    context: Context,
    rawPhone: String
): ContactLookupHelper.ResolvedCaller {
        rememberApplicationContext(context)
        // Two forms of the number are used: phoneDigits for source queries and the returned
        // phoneNumber, and cacheKey for the caches.
        val phoneDigits = NON_DIGIT_PLUS_REGEX.replace(rawPhone, "")
        val cacheKey = PhoneNumberNormalizer.normalize(rawPhone)
        // With no digits nothing can be looked up, so an unsaved "Unknown" is returned without
        // touching any cache, echoing the raw input as phoneNumber.
        if (phoneDigits.isBlank()) {
            return ContactLookupHelper.ResolvedCaller(
                name = "Unknown",
                phoneNumber = rawPhone,
                isSaved = false,
                rating = 0f,
                ratingsCount = 0
            )
        }

        // A saved contact is answered at once from the fast local lookup.
        val savedName = FastCacheManager.getFastName(rawPhone)
        // An "Unknown" from the fast lookup, in any letter case, counts as no name, so a
        // placeholder never short-circuits the lookup.
        if (!savedName.isNullOrBlank() && !savedName.equals("Unknown", ignoreCase = true)) {
            return ContactLookupHelper.ResolvedCaller(
                name = savedName,
                phoneNumber = rawPhone,
                isSaved = true,
                rating = 0f,
                ratingsCount = 0,
                location = "Saved Contact"
            )
        }

        // Reuse a cached answer unless it turned out to be a ghost answer.
        val cachedCaller = if (cacheKey.isNotBlank()) fastCallerCache.get(cacheKey) else null
        // A ghost answer is evicted; otherwise the cached name is cleaned and returned. A name
        // that cleans to blank falls through to a fresh lookup, and its entry is overwritten by
        // the put further down.
        cachedCaller?.let { cached ->
            if (isGhostAnswer(cached, rawPhone, savedName)) {
                fastCallerCache.remove(cacheKey)
            } else {
                val cleanedName = CallerNameRules.displayName(cached.name, phoneDigits)
                if (cleanedName.isNotBlank()) return cached.copy(name = cleanedName)
            }
        }

        // Offline-first: ask the persistent Room directory before remote sources.
        val (dbName, dbRoom) = coroutineScope {
            // Both lookups run concurrently; inside coroutineScope a failure in one cancels the
            // other and propagates out of this function.
            val name = async {
                ContactLookupHelper.queryRoomDb(context, rawPhone, phoneDigits, cacheKey)
            }
            val room = async {
                FastCloudLookupHelper.lookupRoomInBackground(context, phoneDigits)
            }
            name.await() to room.await()
        }
        // Only a name from queryRoomDb marks the caller as saved and sets the "Saved Contact"
        // location; the background lookup's name is just a fallback.
        val isSavedContact = dbName != null
        var callerName: String?   = dbName ?: dbRoom.dbName
        var communityRating   = dbRoom.rating
        var ratingsCount      = dbRoom.ratingsCount
        var communitySpam = dbRoom.isSpam
        var location      = if (dbName != null) "Saved Contact" else dbRoom.location
        var carrier       = dbRoom.carrier

        // Without a name so far, ask the shared directory.
        if (callerName == null) {
            try {
                // Directory failures are logged by exception class only and swallowed. A spam flag
                // here can only turn spam on, and a rating replaces the earlier one only when both
                // rating and count are positive.
                val directoryResult = ContactLookupHelper.SharedDirectoryLookup.ask(phoneDigits)
                directoryResult?.let { applyDirectoryAnswer(it, phoneDigits) }?.let { caller ->
                    if (!caller.name.isNullOrBlank()) callerName = caller.name
                    if (caller.isSpam) communitySpam = true
                    if (caller.rating > 0f && caller.ratingsCount > 0) {
                        communityRating = caller.rating
                        ratingsCount = caller.ratingsCount
                    }
                }
            } catch (e: Exception) {
                SafeLog.w("ContactLookupHelper", "The shared directory could not be asked: ${e::class.java.simpleName}")
            }
        }

        if (callerName == null) {
            try {
            // A cloud name survives only if it is valid and still non-blank after cleaning. A kept
            // review supplies the rating only when it is positive.
            val cloudEntity = HostingerSyncService.getCallerFromCloud(phoneDigits)
            if (cloudEntity != null) {
                callerName = cloudEntity.name
                    .takeIf { ContactLookupHelper.isValidContactName(it, phoneDigits) }
                    ?.let { CallerNameRules.displayName(it, phoneDigits) }
                    ?.takeIf(String::isNotBlank)
            val localCloudCache = DirectoryReviewKeeper.keep(context, phoneNumber = phoneDigits)
                if (localCloudCache != null && localCloudCache.rating > 0f) {
                    communityRating = localCloudCache.rating
                    ratingsCount    = localCloudCache.ratingsCount
                }
                if (!communitySpam && cloudEntity.isSpam) communitySpam = true
            }
            } catch (e: Exception) { SafeLog.w("ContactLookupHelper","Something in this part did not work", e)  }
        }

        // Ratings are kept within 1..5 stars; a count only goes with a real rating.
        val rating: Float = if (communityRating > 0f) communityRating.coerceIn(1f, 5f) else 0f
        // A rating of 0.4 becomes 1 and 7.2 becomes 5. A zero or negative rating stays 0 and
        // forces the count to 0.
        val rCount: Int   = if (rating > 0f) ratingsCount else 0

        // Final display name; placeholders never become reusable names.
        callerName =
            if (!isSavedContact || callerName.isNullOrBlank()) {
                // Saved contact names pass through unchanged. For any other name, the placeholders
                // "Unknown" and "Unknown Caller" become empty.
                callerName
                    ?.takeIf { it.isNotBlank() && !it.equals("Unknown", true) && !it.equals("Unknown Caller", true) }
                    ?.let { PhoneNumberNormalizer.cleanCallerName(it) }
                    .orEmpty()
            } else callerName
        // Every name is cleaned again, and a blank result or one that merely repeats the number
        // becomes null.
        callerName = PhoneNumberNormalizer.cleanCallerName(callerName)
            .takeUnless { it.isBlank() || ContactListRows.isNumberUsedAsName(it, phoneDigits) }
        // When no name was found for a number with digits, the result carries an empty name.
        val realCallerName =
            callerName?.takeIf { it.isNotBlank() }
                ?: if (phoneDigits.isBlank() || phoneDigits == "Unknown") "Unknown Caller" else ""

        // Final resolved object ----------------------------------------------
        val resolved = ContactLookupHelper.ResolvedCaller(
            name          = realCallerName,
            phoneNumber   = phoneDigits,
            isSaved       = isSavedContact,
            isSpam        = communitySpam,
            rating        = rating,
            ratingsCount  = rCount,
            location      = location,
            carrierName   = carrier
        )
        // Cache the answer for repeated lookups.
        if (cacheKey.isNotBlank()) {
            // Every result is cached, including empty-name ones, which replaces any evicted ghost
            // answer.
            fastCallerCache.put(cacheKey, resolved)
        }

        // Remember a usable looked-up name in the fast lookup map.
        if (realCallerName.isNotBlank() && !isSavedContact &&
            ContactLookupHelper.isValidContactName(realCallerName, phoneDigits) &&
            CallerNameRules.displayName(realCallerName, phoneDigits).isNotBlank()
        ) {
            // The name is stored under both number forms so that a later lookup by either form
            // finds it.
            FastCacheManager.fastLookupMap[phoneDigits] = realCallerName
            if (cacheKey.isNotBlank()) {
                FastCacheManager.fastLookupMap[cacheKey] = realCallerName
            }
        }

        // Tell listeners when the name differs from the cached one.
        if (realCallerName.isNotBlank() && !realCallerName.equals(cachedCaller?.name, ignoreCase = true)) {
            // The name is compared case-insensitively with the cached answer read earlier, even an
            // evicted ghost; with nothing cached, any non-blank name notifies.
            NameRefreshBus.notifyNameChanged(phoneDigits)
        }

        return resolved
    }
