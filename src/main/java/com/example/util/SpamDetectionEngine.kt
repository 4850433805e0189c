/*
 * Scores a phone number for spam risk and returns a verdict: a risk level, a probability from 0 to
 * 1, a reputation from 0 to 100, a category, reasons and an auto-block hint. analyzeCaller has two
 * early returns. Special or toll-free numbers are trusted, and a blocked-name match with no known
 * business is spam. Otherwise it adds up the category weight, review or report ratios and a
 * digit-entropy penalty. A directory score can replace that sum. The reputation and level are then
 * derived from the result. The suspend wrappers look up a known business from the catalogue on the
 * IO dispatcher under a time limit, then call analyzeCaller.
 */
package com.example.util

import com.example.data.model.CallerEntity
import com.example.data.model.PhoneCommentEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Scores callers for spam risk. Numbers that repeat digits or follow
 * mechanical patterns are treated as more likely to be telemarketing or spam.
 */
object SpamDetectionEngine {

    /**
     * Entropy Analysis: Shannon Entropy on telephone/SMS number digit distributions.
     * Low entropy can signal an automated dialer with a memorized pattern.
     */
    fun calculateDigitEntropy(phone: String): Double {
        // Only ASCII digits count, so '+', spaces and dashes do not affect the entropy.
        val digits = phone.filter { it in '0'..'9' }
        // Fewer than four digits returns 3.0, which is above the 2.2 threshold used in
        // analyzeCaller, so short numbers never get the repeating-digit penalty.
        if (digits.length < 4) return 3.0
        val counts = IntArray(10)
        for (c in digits) {
            // Subtracting '0' maps each digit character to an index from 0 to 9.
            counts[c - '0']++
        }
        val n = digits.length.toDouble()
        var entropy = 0.0
        for (i in 0..9) {
            if (counts[i] > 0) {
                val p = counts[i].toDouble() / n
                // Dividing by ln 2 gives bits. For example, "5555555555" has one digit with p = 1
                // and scores 0, while "0123456789" has ten digits each at p = 0.1 and scores
                // log2(10) ≈ 3.32.
                entropy -= p * (Math.log(p) / Math.log(2.0))
            }
        }
        return entropy
    }

    /**
     * Comprehensive diagnostic structure describing the finding and line rating
     */
    data class SpamAnalysisResult(
        val riskLevel: RiskLevel,
        val spamProbability: Float, // 0.0 to 1.0 risk coefficient
        val reputationScore: Float,  // 0 to 100 aggregated score
        val matchedCategory: String,
        val riskReasons: List<String>,
        val isAutoBlockRecommended: Boolean,
        val verdictSource: VerdictSource = VerdictSource.DEVICE,
        val categoryId: String? = null
    )

    enum class RiskLevel(val label: String, val colorHex: Long) {
        SAFE("Safe Caller", 0xFF10B981),
        TRUSTED("Verified Caller / Community Trust", 0xFF38BDF8),
        NEUTRAL("Neutral / Unknown", 0xFF94A3B8),
        SUSPICIOUS("Suspicious Activity", 0xFFF59E0B),
        SPAM("Spam / Telemarketer", 0xFFEF4444),
        SCAM("Dangerous Scam Alert", 0xFFDC2626)
    }

    /**
     * Main scoring checkpoint.
     * Runs the number through community spam tags, user feedback ratings,
     * report counts, and the digit entropy model.
     *
     * [blockedNamePatterns] are matched against the caller's name, tag, [cloudSuggestedNames],
     * cached names and review comments.
     */
    fun analyzeCaller(
        phone: String,
        caller: CallerEntity?,
        comments: List<PhoneCommentEntity> = emptyList(),
        blockedNamePatterns: Set<String> = emptySet(),
        cloudSuggestedNames: List<String> = emptyList(),
        knownBusiness: BlockCompanyCatalogue.Company? = null
    ): SpamAnalysisResult {
        // Step 0: Skip analysis for verified emergency or toll-free national numbers!
        // Only use the caller row when it answers for this number.
        val safeCaller = caller?.takeIf {
            // A row that does not answer for this number is dropped, and every later step then
            // behaves as if no row was given.
            CallerNameRules.rowAnswersForNumber(it.phone, phone)
        }
        // Only these filtered reviews feed the text matching, the low-rating ratio and the
        // reputation average; the raw comments list is not used anywhere else.
        val protectionComments = CallerProtectionRules.reviewsForPerson(comments, phone)
        // With no row, the null-safe tag check yields true, so any special or toll-free number is
        // trusted here before blocked-name matching runs.
        if (PhoneNumberNormalizer.isSpecialOrTollFree(phone) && (safeCaller == null || !safeCaller.isSpam) && safeCaller?.tag?.equals("Scam", ignoreCase = true) != true) {
            val specialLabel = PhoneNumberNormalizer.getSpecialServiceLabel(phone) ?: "Verified National Service"
            return SpamAnalysisResult(
                riskLevel = RiskLevel.TRUSTED,
                spamProbability = 0.0f,
                reputationScore = 99.0f,
                matchedCategory = specialLabel,
                riskReasons = listOf("Official National Helpline / Verified Service Number: $specialLabel"),
                isAutoBlockRecommended = false
            )
        }

        // Keeps digits and '+' only; this form is used for a cache lookup and for the entropy
        // check.
        val normPhone = phone.replace(Regex("[^0-9+]"), "")
        val riskReasons = mutableListOf<String>()
        var wildcardMatchHandled = false
        
        // Step 1: Perform wildcard name matching on given name / spam tag / cloud strings / cached names / comments
        if (blockedNamePatterns.isNotEmpty()) {
            val rawText = mutableListOf<String>()
            safeCaller?.name?.takeIf { it.isNotBlank() }?.let { rawText.add(it) }
            safeCaller?.tag?.takeIf { it.isNotBlank() }?.let { rawText.add(it) }
            rawText.addAll(cloudSuggestedNames.filter { it.isNotBlank() })
            // Cached phone -> name lookups.
            try {
                // The cache is asked under both the normalized and the raw number, because either
                // form may be the stored key.
                FastCacheManager.getFastName(normPhone)?.takeIf { it.isNotBlank() }?.let { rawText.add(it) }
                FastCacheManager.getFastName(phone)?.takeIf { it.isNotBlank() }?.let { rawText.add(it) }
            } catch (e: Throwable) {
                // A cache failure is logged and matching continues with the text already gathered.
                SafeLog.w("SpamDetectionEngine", "Something in this part did not work", e)
            }
            // Read reviews left by community users
            protectionComments.forEach {
                it.comment?.takeIf { n -> n.isNotBlank() }?.let { n -> rawText.add(n) }
            }

            val uniqueRawList = rawText.distinct()
            // Returns the first pattern, in set order, that occurs anywhere in any gathered text,
            // ignoring case. Blank patterns are skipped, and surrounding spaces are trimmed before
            // matching.
            val matchedPattern = blockedNamePatterns.find { pattern ->
                val trimmedPattern = pattern.trim()
                trimmedPattern.isNotBlank() && uniqueRawList.any { text ->
                    text.contains(trimmedPattern, ignoreCase = true)
                }
            }
            // When the number already belongs to a known business, a matching
            // keyword is taken to be the business' own name rather than a
            // fraud keyword, so it does not auto-block.
            if (matchedPattern != null) {
                if (knownBusiness == null) {
                    // Returns at once, so the category, ratings and entropy are never weighed for
                    // a blocklist hit.
                    return SpamAnalysisResult(
                        riskLevel = RiskLevel.SPAM,
                        spamProbability = 0.90f,
                        reputationScore = 10.0f,
                        matchedCategory = "Wildcard Blocklist",
                        riskReasons = listOf("Matched blocked name pattern / cloud-suggested keyword: \"$matchedPattern\""),
                        isAutoBlockRecommended = true
                    )
                }
                riskReasons.add(
                    "This number belongs to a known business (${knownBusiness.name}), so the word that matched " +
                        "(\"$matchedPattern\") was that business' own name."
                )
                // Set so the generic known-business reason below is not added a second time.
                wildcardMatchHandled = true
            }
        }
        
        if (knownBusiness != null && !wildcardMatchHandled) {
            riskReasons.add("This number belongs to a known business: ${knownBusiness.name}.")
        }

        // Step 2: Extract features
        val flaggedAsSpam = safeCaller?.isSpam == true
        // Resolve this number onto the shared fraud taxonomy once, from either
        // the stored category id or the display text.
        val spamCategoryText = (safeCaller?.tag?.trim() ?: "")
        // For the display name, the stored spamCategory comes first and the tag is the fallback.
        val spamCategoryName = safeCaller?.spamCategory?.takeIf { it.isNotBlank() } ?: spamCategoryText
        // The id is resolved from the stored id or category first; only if that gives nothing is
        // the tag text tried.
        val categoryId = SpamCategoryTaxonomy.idFor(safeCaller?.spamCategoryId, safeCaller?.spamCategory)
            ?: SpamCategoryTaxonomy.idFor(null, spamCategoryText)
        val categoryRisk = SpamCategoryTaxonomy.weightOf(categoryId)
        // The text-based fraud test applies only when no taxonomy id was resolved at all.
        val categoryFraud = SpamCategoryTaxonomy.isFraud(categoryId) ||
            (categoryId == null && SpamCategoryTaxonomy.textSaysFraud(spamCategoryName))
        // Did the directory actually answer for this number? Only then is its
        // reviewed verdict final.
        val directoryVerdict = safeCaller?.let { VerdictStamp.isDirectoryAnswer(it.verdictVersion) } == true
        // The stored score is clamped to 0..100, and it is 0 when there is no row.
        val storedScore = safeCaller?.spamScore?.coerceIn(0, 100) ?: 0
        // Category risk weight.
        var spamProb = 0.0f
        // The category weight is scaled by 0.40, so it contributes at most 40% of the probability
        // if the weight stays within 0..1.
        spamProb += categoryRisk * 0.40f

        if (flaggedAsSpam) {
            // The reason text depends on whether the directory stamped the row or community users
            // reported it.
            riskReasons.add(
                if (directoryVerdict) "The shared directory marked this number as $spamCategoryName"
                else "Reported as $spamCategoryName by community users"
            )
        }

        // Compute rating risk
        // A rating of 1.5 stars or less is considered a spam/risk signal.
        var riskCount = 0
        
        protectionComments.forEach {
            if (it.rating <= 1.5f) {
                riskCount++
            }
        }
        
        // For example, one review at 1 star gives (1+1)/(1+2) × 0.35 ≈ 0.233. Three reviews with
        // none at 1.5 stars or below still add (0+1)/(3+2) × 0.35 = 0.07.
        if (protectionComments.isNotEmpty()) {
            // Laplace smoothing prevents sharp tipping when only few protection voices exist.
            spamProb += ((riskCount + 1.0f) / (protectionComments.size + 2.0f)) * 0.35f
        } else {
            // Fall back to the aggregated report counts
            val totalRaters = safeCaller?.spamCount ?: 0
            val totalCalls = safeCaller?.totalCallsCount ?: 0
            // Taking the larger of calls and reports as the denominator keeps the ratio from
            // blowing up. For example, 3 reports and 10 calls add (3+1)/(10+2) × 0.35 ≈ 0.117.
            val baseVolume = maxOf(totalCalls, totalRaters)
            // A flagged row already received its own reason above, so the report count is listed
            // only for rows that are not flagged.
            if (totalRaters > 0 && !flaggedAsSpam) {
                riskReasons.add("Flagged by $totalRaters community spam reports")
            }
            if (totalRaters > 0 || flaggedAsSpam) {
                // A flagged row with no reports or calls still adds (0+1)/(0+2) × 0.35 = 0.175.
                spamProb += ((totalRaters + 1.0f) / (baseVolume + 2.0f)) * 0.35f
            }
        }

        // Check randomness/mechanical digit layout
        val entropy = calculateDigitEntropy(normPhone)
        // A uniformly random digit string has up to ~3.32 bits of entropy.
        // Numbers with heavily repeating digits drop below 2.2.
        if (entropy < 2.2 && normPhone.length >= 8) {
            // For example, "5555550000" has two digits at p = 0.5 each, giving entropy 1.0, so
            // 0.10 is added. The length test counts '+' as well as digits.
            spamProb += 0.10f
            riskReasons.add("This number repeats itself in a way that many fake numbers do.")
        }

        // Cap between 0 and 1
        val heuristicSpamProb = spamProb.coerceIn(0.0f, 1.0f)

        // When the directory has answered for this number, its published score
        // is used instead of the heuristic.
        spamProb = if (directoryVerdict && storedScore > 0) storedScore / 100.0f
            else heuristicSpamProb
        
        // Step 3: Calculate Reputation Score (0 to 100)
        // 100 is the safest; 0 is the riskiest.
        // Check toll-free/special numbers FIRST
        if (PhoneNumberNormalizer.isSpecialOrTollFree(phone) && !flaggedAsSpam && safeCaller?.tag?.equals("Scam", ignoreCase = true) != true) {
            // Reached for a special number only when the first check declined it. A row tagged
            // Scam is not trusted here either; when this returns, the probability and reasons
            // computed so far are discarded.
            val specialLabel = PhoneNumberNormalizer.getSpecialServiceLabel(phone) ?: "Toll-Free Verified Service"
            return SpamAnalysisResult(
                riskLevel = RiskLevel.TRUSTED,
                spamProbability = 0.05f,
                reputationScore = 95.0f,
                matchedCategory = specialLabel,
                riskReasons = listOf("Verified National/Toll-Free Service: $specialLabel"),
                isAutoBlockRecommended = false
            )
        }

        // && binds tighter than ||, so this is true when there are filtered reviews, or when the
        // row has both a positive rating count and a positive rating.
        val hasRatings = protectionComments.isNotEmpty() || (safeCaller?.ratingsCount ?: 0) > 0 && (safeCaller?.rating ?: 0.0f) > 0.0f
        var reputationScore = if (protectionComments.isNotEmpty()) {
            val ratingAvg = protectionComments.map { it.rating }.average().toFloat()
            // For example, a 4-star average gives a base of 80; with spamProb 0.2 the reputation
            // becomes 64.
            val safeBaseScore = (ratingAvg / 5.0f * 100.0f)
            (safeBaseScore * (1.0f - spamProb)).coerceIn(0.0f, 100.0f)
        } else if ((safeCaller?.ratingsCount ?: 0) > 0 && (safeCaller?.rating ?: 0.0f) > 0.0f) {
            val stars = safeCaller?.rating ?: 0.0f
            val safeBaseScore = (stars / 5.0f * 100.0f)
            (safeBaseScore * (1.0f - spamProb)).coerceIn(0.0f, 100.0f)
        } else {
            // With no ratings, reputation is capped at 50, for example 40 when spamProb is 0.2.
            // This fits the levels below, since TRUSTED and SAFE by score also require hasRatings.
            val fallbackLineRep = ((1.0f - spamProb) * 50.0f).coerceIn(0.0f, 100.0f)
            fallbackLineRep
        }
        
        // A known business that has not been reported sits at a reputation of
        // at least 70.
        val trustedByAwareness = knownBusiness != null && !flaggedAsSpam
        if (trustedByAwareness) {
            // A floor of 70 is enough for SAFE at 65 but not for TRUSTED at 80.
            reputationScore = maxOf(reputationScore, 70f)
        }

        // Resolve the level so the reputation score and risk level can never
        // disagree.
        var riskLevel = if (hasRatings && reputationScore >= 80f && (protectionComments.size >= 2 || (safeCaller?.ratingsCount ?: 0) >= 2)) {
            // TRUSTED also needs at least two reviews or at least two stored ratings, so a single
            // 5-star vote can at most reach SAFE.
            RiskLevel.TRUSTED
        } else if (hasRatings && reputationScore >= 65f) {
            RiskLevel.SAFE
        } else if (safeCaller?.isContact == true) {
            // A saved contact is SAFE here regardless of its score; the overrides below can still
            // raise its level.
            RiskLevel.SAFE
        } else {
            RiskLevel.NEUTRAL
        }
        // When the directory itself has stamped this row, its reviewed score
        // decides the level as well.
        val scoreDerivedRisk = when {
            // This is computed for every row but is only used when the directory has stamped the
            // row.
            storedScore >= 85 -> if (categoryFraud) RiskLevel.SCAM else RiskLevel.SPAM
            storedScore >= 70 -> RiskLevel.SPAM
            storedScore >= 45 -> RiskLevel.SUSPICIOUS
            else -> RiskLevel.NEUTRAL
        }
        // The first matching branch wins. For example, a directory-stamped row that is flagged
        // with a fraud category is SCAM even when its stored score is low.
        riskLevel = when {
            // A community report is the strongest signal we have.
            flaggedAsSpam && directoryVerdict -> if (categoryFraud) RiskLevel.SCAM else RiskLevel.SPAM
            // A score below 45 maps to NEUTRAL and falls through to the later branches instead of
            // lowering the level.
            directoryVerdict && storedScore > 0 && scoreDerivedRisk != RiskLevel.NEUTRAL -> scoreDerivedRisk
            flaggedAsSpam -> if (categoryFraud) RiskLevel.SCAM else RiskLevel.SPAM
            // A known business is trusted by default; only a heavy risk score
            // makes it suspicious.
            trustedByAwareness -> if (spamProb >= 0.45f) RiskLevel.SUSPICIOUS else RiskLevel.SAFE
            else -> when {
                // This fallback can only raise the level from the rating-based one; below 0.45 the
                // earlier level is kept.
                spamProb >= 0.7f -> if (categoryFraud) RiskLevel.SCAM else RiskLevel.SPAM
                spamProb >= 0.45f -> RiskLevel.SUSPICIOUS
                else -> riskLevel
            }
        }

        // Step 4: Check if we should auto block
        val shouldAutoBlock = !trustedByAwareness &&
            (riskLevel == RiskLevel.SCAM || riskLevel == RiskLevel.SPAM) &&
            (spamProb >= 0.7f || flaggedAsSpam)
            
        // Step 5: Category naming. A known business name wins over a blank or
        // "Unknown" category; otherwise the engine reports the same category name
        // the rest of the app shows.
        val resolvedCategory = when {
            // A business name replaces a blank or "Unknown" category, even when the business was
            // reported as spam.
            knownBusiness != null && (spamCategoryName.isBlank() || spamCategoryName.equals("Unknown", ignoreCase = true)) ->
                knownBusiness.name
            // When there is no text, the taxonomy display name is used, or an empty string if the
            // id has no name.
            spamCategoryName.isBlank() -> SpamCategoryTaxonomy.displayNameOf(categoryId) ?: ""
            else -> spamCategoryName
        }

        // Step 6: Decide who stands behind this verdict. A directory score
        // outranks a directory flag; otherwise the verdict is the device's own.
        val source = when {
            // CLOUD means the directory score replaced the heuristic probability. CLOUD_FLAG means
            // only the directory flag was used.
            directoryVerdict && storedScore > 0 -> VerdictSource.CLOUD
            directoryVerdict && flaggedAsSpam -> VerdictSource.CLOUD_FLAG
            else -> VerdictSource.DEVICE
        }
        if (source == VerdictSource.CLOUD) {
            // Only a score-based cloud verdict adds its explanation to the reasons.
            riskReasons.add(source.explanation)
        }

        // spamProbability is the directory score divided by 100 when that replaced the heuristic.
        // Auto-block needs SPAM or SCAM, either a probability of at least 0.7 or a flag, and no
        // unreported known business.
        return SpamAnalysisResult(
            riskLevel = riskLevel,
            spamProbability = spamProb,
            reputationScore = reputationScore,
            matchedCategory = resolvedCategory,
            riskReasons = riskReasons,
            isAutoBlockRecommended = shouldAutoBlock,
            verdictSource = source,
            categoryId = categoryId
        )
    }

    /**
     * A phone number matched to a known business, plus how sure we are.
     * A single company resolves cleanly, a match shared by several is only partial.
     */
    data class KnownBusinessMatch(
        val company: BlockCompanyCatalogue.Company,
        val confidence: Float
    )

    /**
     * Returns the best known-business match for [phone], or null.
     *
     * The lookup is capped at [BUSINESS_LOOKUP_BUDGET_MS]. On timeout or error
     * this returns null, so the business signals are omitted.
     */
    suspend fun findKnownBusinessMatch(phone: String): KnownBusinessMatch? = withContext(Dispatchers.IO) {
        /**
         * Same cleanup as analyzeCaller: only digits and '+' remain.
         */
        val cleaned = phone.replace(Regex("[^\\d+]"), "")
        if (cleaned.isBlank()) return@withContext null
        // The catalogue runs under a hard deadline; a timeout yields null.
        val suggested = try {
            // A timeout makes withTimeoutOrNull return null, and the elvis below turns that into a
            // null match.
            withTimeoutOrNull(BUSINESS_LOOKUP_BUDGET_MS) { BlockCompanyCatalogue.suggestFor(cleaned) }
        } catch (e: Throwable) {
            SafeLog.w("SpamDetectionEngine", "The business catalogue could not answer", e)
            // A failed lookup returns null, which the caller treats as "no business" rather than
            // as a negative signal.
            return@withContext null // omit, do not negate
        } ?: return@withContext null
        /**
         * The first suggestion with a non-blank name is used. Blank entries still count toward the
         * size that sets the confidence.
         */
        val top = suggested.firstOrNull { it.name.isNotBlank() } ?: return@withContext null
        // Several suggestions lower the confidence.
        KnownBusinessMatch(top, if (suggested.size <= 1) 0.85f else 0.7f)
    }

    /** Thin wrapper for callers that do not care about confidence. */
    suspend fun findKnownBusiness(phone: String): BlockCompanyCatalogue.Company? = findKnownBusinessMatch(phone)?.company

    /**
     * Runs [analyzeCaller], looking up the known business for [phone]
     * when none is given.
     */
    suspend fun analyzeCallerWithKnownBusiness(
        phone: String,
        caller: CallerEntity?,
        comments: List<PhoneCommentEntity> = emptyList(),
        blockedNamePatterns: Set<String> = emptySet(),
        cloudSuggestedNames: List<String> = emptyList(),
        knownBusiness: BlockCompanyCatalogue.Company? = null
    ): SpamAnalysisResult {
        // Only look the business up when the caller did not supply one
        val matchedBusiness = knownBusiness ?: findKnownBusiness(phone)
        // When no business is found, analysis runs without one, so the business floor and the
        // auto-block exemption do not apply.
        return analyzeCaller(
            phone = phone,
            caller = caller,
            comments = comments,
            blockedNamePatterns = blockedNamePatterns,
            cloudSuggestedNames = cloudSuggestedNames,
            knownBusiness = matchedBusiness
        )
    }

    /**
     * Four seconds is the most the business lookup may take before it gives up.
     */
    private const val BUSINESS_LOOKUP_BUDGET_MS = 4_000L
}
