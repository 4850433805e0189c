/*
 * Maps the result of saving the company profile to one of three outcomes, and each outcome to the
 * message shown to the owner.
 */
package com.example.util

/**
 * Decides what saving the company profile achieved: saved on this phone, and whether the
 * master accepted it.
 */
object OrganizationProfileSync {

    fun outcome(localSaved: Boolean, httpCode: Int, cloudSaidSuccess: Boolean): OrganizationSaveOutcome = when {
        !localSaved -> OrganizationSaveOutcome.NOT_SAVED
        // Both the backend's success flag and a 2xx code are needed; for example, a 200 without
        // the flag counts as saved on this phone only.
        cloudSaidSuccess && httpCode in 200..299 -> OrganizationSaveOutcome.SAVED_AND_SYNCED
        else -> OrganizationSaveOutcome.SAVED_ON_THIS_PHONE_ONLY
    }

    fun message(outcome: OrganizationSaveOutcome): String = when (outcome) {
        OrganizationSaveOutcome.SAVED_AND_SYNCED ->
            "Your company profile is saved. Your team can join with the code above."
        OrganizationSaveOutcome.SAVED_ON_THIS_PHONE_ONLY ->
            "Your company profile is saved on this phone, but your team cannot join yet. " +
                "Please save it again once you are back online."
        OrganizationSaveOutcome.NOT_SAVED ->
            "We could not save your company profile. Please try again."
    }
}
