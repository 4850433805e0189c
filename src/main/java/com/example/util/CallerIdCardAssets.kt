/*
 * Hands out light or dark card templates from a single CallerIdCardTemplateStore. The store is
 * created on first use with the application context, and it reads the design files through the
 * asset manager.
 */
package com.example.util

import android.content.Context

/**
 * The two caller ID card design files, read from the app's assets.
 */
object CallerIdCardAssets {

    /** The light design. */
    const val LIGHT_ASSET_NAME = "caller_id_card.json"

    /** The dark design. */
    const val DARK_ASSET_NAME = "caller_id_card_dark.json"

    @Volatile
    private var store: CallerIdCardTemplateStore? = null

    fun template(context: Context, dark: Boolean): CallerIdCardTemplate =
        storeFor(context).template(dark)

    private fun storeFor(context: Context): CallerIdCardTemplateStore {
        store?.let { return it }
        val appContext = context.applicationContext
        // The store is checked again under the lock, so two first calls still create only one
        // store.
        return synchronized(this) {
            store ?: CallerIdCardTemplateStore(
                { name -> appContext.assets.open(name) }
            ).also { store = it }
        }
    }
}
