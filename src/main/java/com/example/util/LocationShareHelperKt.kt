/*
 * Exposes canBeShared as an extension on Position, delegating to the helper object's check.
 */
@file:JvmName("LocationShareHelperKt")

package com.example.util

fun LocationShareHelper.Position.canBeShared(): Boolean {
    return LocationShareHelper.canBeShared(latitude, longitude)
}
