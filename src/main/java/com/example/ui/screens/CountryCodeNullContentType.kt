/*
 * Returns null for every item, so all rows share one content type.
 */
package com.example.ui.screens

object CountryCodeNullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
