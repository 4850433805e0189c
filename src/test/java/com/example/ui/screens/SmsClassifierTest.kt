/*
 * The SMS inbox's categories (one-time codes, transactions, personal, spam) as MessagesScreen sorts
 * threads into them, and the one-time code that a thread card offers to copy.
 */
package com.example.ui.screens

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmsClassifierTest {

    @Test
    fun sortsMessagesIntoTheInboxCategories() {
        assertEquals("482913", SmsClassifier.extractOtp("Your OTP is 482913. Do not share it."))
        assertTrue(SmsClassifier.isTransaction("INR 500 debited from A/c XX12", "VM-HDFCBK"))
        assertTrue(SmsClassifier.isPersonal("+919876543210"))
        assertFalse(SmsClassifier.isPersonal("VM-HDFCBK"))
        assertTrue(SmsClassifier.isSpam("Claim prize now", "+919876543210", isKnownSpam = false))
        assertTrue(SmsClassifier.isSpam("hello", "+919876543210", isKnownSpam = true))
    }

    @Test
    fun aYearIsNotTakenForAOneTimeCode() {
        assertNull(SmsClassifier.extractOtp("Your verification code arrives in 2024"))
        assertNull(SmsClassifier.extractOtp("Meeting at 4 pm"))
    }

    @Test
    fun aSixDigitCodeThatStartsWith19IsStillACode() {
        assertEquals("193847", SmsClassifier.extractOtp("Your OTP is 193847. Do not share it."))
    }
}
