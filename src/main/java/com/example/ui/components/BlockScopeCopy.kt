/*
 * Maps each blocking scope to a fixed user-facing sentence, and also holds fixed notes about
 * whether blocks reach the phone and how far rules reach. Nothing here holds state.
 */
package com.example.ui.components

import com.example.util.SystemBlockList

/**
 * One voice for what blocking means and where — strings only, no behavior.
 * Callers pass the [SystemBlockList.Scope] state they already compute.
 */
object BlockScopeCopy {
    const val WILL_BLOCK_IN_APP = "Blocking stops this number in WhoCaller only."
    const val WILL_BLOCK_ON_PHONE = "Blocking also stops this number on your phone."
    const val BLOCKED_ON_PHONE = "Blocked in WhoCaller and on your phone."
    const val BLOCKED_IN_APP = "Blocked in WhoCaller only."
    const val BLOCKED_IN_APP_OTHER_APPS =
        "Blocked in WhoCaller. Other apps on your phone may still ring this number."

    /**
     * PHONE_LIST_OFF, PHONE_LIST_ON and RULES_ARE_APP_ONLY are never returned by textFor; callers
     * use them directly.
     */
    const val PHONE_LIST_OFF =
        "These blocks work inside WhoCaller only. Choose WhoCaller as your phone app and they stop ringing in other apps too."

    const val PHONE_LIST_ON = "Numbers you block here also stop ringing on your phone."

    const val RULES_ARE_APP_ONLY = "Prefix and name rules work inside WhoCaller only. Your phone blocks whole numbers."

    /**
     * The when is an expression with no else, so it must cover every Scope value and a new value
     * fails to compile until it gets a string here. Example: BlockedInAppOnlyOtherApps returns
     * BLOCKED_IN_APP_OTHER_APPS.
     */
    fun textFor(scope: SystemBlockList.Scope): String = when (scope) {
        SystemBlockList.Scope.BlockedOnPhoneToo -> BLOCKED_ON_PHONE
        SystemBlockList.Scope.BlockedInAppOnly -> BLOCKED_IN_APP
        SystemBlockList.Scope.BlockedInAppOnlyOtherApps -> BLOCKED_IN_APP_OTHER_APPS
        SystemBlockList.Scope.WillBlockOnPhoneToo -> WILL_BLOCK_ON_PHONE
        SystemBlockList.Scope.WillBlockInAppOnly -> WILL_BLOCK_IN_APP
    }
}
