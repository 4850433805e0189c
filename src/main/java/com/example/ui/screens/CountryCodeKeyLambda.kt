/*
 * Turns a per-item key function into an index lookup over country codes; index must be within
 * items.
 */
package com.example.ui.screens

import com.example.util.CountryCodeInfo

class CountryCodeKeyLambda(
    private val key: (Any?) -> Any?,
    private val items: List<CountryCodeInfo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
