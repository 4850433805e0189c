/*
 * Spam risk scoring: a number the community flagged, or whose name matches a blocked name pattern,
 * is scored as spam and recommended for auto-block; a saved contact with no reports is safe.
 */
package com.example.util

import com.example.data.model.CallerEntity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SpamDetectionEngineTest {
    private val phone = "+919812345670"

    @Test
    fun flaggedOrPatternMatchedCallerIsSpamAndContactIsSafe() {
        val flagged = SpamDetectionEngine.analyzeCaller(
            phone, CallerEntity(phone = phone, name = "Loan Desk", isSpam = true, spamCategory = "Telemarketer", spamCount = 12)
        )
        assertEquals(SpamDetectionEngine.RiskLevel.SPAM, flagged.riskLevel)
        assertTrue(flagged.isAutoBlockRecommended)

        val matched = SpamDetectionEngine.analyzeCaller(
            phone, CallerEntity(phone = phone, name = "Instant Loan Offers"), blockedNamePatterns = setOf("loan")
        )
        assertEquals(SpamDetectionEngine.RiskLevel.SPAM, matched.riskLevel)
        assertEquals("Wildcard Blocklist", matched.matchedCategory)
        assertTrue(matched.isAutoBlockRecommended)

        val contact = SpamDetectionEngine.analyzeCaller(
            phone, CallerEntity(phone = phone, name = "Asha", isContact = true), blockedNamePatterns = setOf("loan")
        )
        assertEquals(SpamDetectionEngine.RiskLevel.SAFE, contact.riskLevel)
        assertFalse(contact.isAutoBlockRecommended)
    }

    @Test
    fun tollFreeNumberTaggedScamIsNotTrusted() {
        val tollFree = "18001234567"
        val result = SpamDetectionEngine.analyzeCaller(tollFree, CallerEntity(phone = tollFree, name = "Card Desk", tag = "Scam"))
        assertTrue(result.riskLevel != SpamDetectionEngine.RiskLevel.TRUSTED)
    }
}
