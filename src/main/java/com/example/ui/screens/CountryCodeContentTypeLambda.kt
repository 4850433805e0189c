/*
 * Turns a per-item content-type function into an index lookup over country codes, calling it with
 * items[index].
 */
package com.example.ui.screens

import com.example.util.CountryCodeInfo

class CountryCodeContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<CountryCodeInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
