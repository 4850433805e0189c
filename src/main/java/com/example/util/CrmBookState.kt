package com.example.util

/** What the Crm Book tab is showing right now. */
sealed interface CrmBookState {
    /** Data is still loading. */
    data object Loading : CrmBookState
    /** There is nothing in any pipeline stage yet. */
    data object Empty : CrmBookState
    /** [count] cards exist in the pipeline stages. */
    data class Ready(val count: Int) : CrmBookState
    /** The user is signed out. */
    data object SignedOut : CrmBookState
    /** Loading failed with [message]. */
    data class Failed(val message: String) : CrmBookState
}
