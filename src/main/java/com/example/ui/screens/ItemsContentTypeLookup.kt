/*
 * Turns a per-contact content-type function into a per-index one, so index i yields
 * contentType(items[i]). The result may be null, and an out-of-range index throws.
 */
package com.example.ui.screens

import com.example.data.model.NetworkingContactEntity

import kotlin.jvm.internal.Lambda

internal class ItemsContentTypeLookup(
    private val contentType: (NetworkingContactEntity) -> Any?,
    private val items: List<NetworkingContactEntity>,
) : Lambda<Any?>(1),
    (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
