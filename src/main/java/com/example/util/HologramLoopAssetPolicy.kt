/*
 * Chooses which looping asset to load from whether the device can play animated WebP, maps that
 * choice to its asset path and recognises the still poster.
 */
package com.example.util

object HologramLoopAssetPolicy {
    const val LOOP_WEBP = "hologram/holo_face_loop.webp"
    const val LOOP_GIF = "hologram/holo_face_loop.gif"
    const val STILL_WEBP = "hologram/holo_face_still.webp"

    enum class LoopAsset {
        ANIMATED_WEBP,
        ANIMATED_GIF
    }

    fun preferredLoopAsset(supportsAnimatedWebp: Boolean): LoopAsset {
        return if (supportsAnimatedWebp) {
            LoopAsset.ANIMATED_WEBP
        } else {
            LoopAsset.ANIMATED_GIF
        }
    }

    fun assetName(asset: LoopAsset): String {
        return when (asset) {
            LoopAsset.ANIMATED_WEBP -> LOOP_WEBP
            LoopAsset.ANIMATED_GIF -> LOOP_GIF
        }
    }

    /**
     * Exact string equality, so any other spelling of the path is not treated as the poster.
     */
    fun isPoster(name: String): Boolean = name == STILL_WEBP
}
