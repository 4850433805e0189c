/*
 * Effect cleanup that tells ContactPhotoVersions this phone's row vanished, doing nothing when
 * none was given.
 */
package com.example.ui.screens

import androidx.compose.runtime.DisposableEffectResult

import com.example.data.model.CallLogEntity

private class GroupedCallLogItemDisposable(
    private val contactPhotoVersions: ContactPhotoVersions?,
    private val log: CallLogEntity,
) : DisposableEffectResult {
    override fun dispose() {
        contactPhotoVersions?.rowVanished(log.phone)
    }
}
