/*
 * Turns a per-contact key function into a per-index one, so index 2 yields key(items[2]) and an
 * out-of-range index throws.
 */
package com.example.ui.screens

import com.example.data.model.NetworkingContactEntity

import kotlin.jvm.internal.Lambda

internal class ItemsKeyLookup(
    private val key: (NetworkingContactEntity) -> Any,
    private val items: List<NetworkingContactEntity>,
) : Lambda<Any>(1),
    (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
