/*
 * Returns null as the content type for every contact, null included.
 */
package com.example.ui.screens

import com.example.data.model.CallerEntity

object ImportContactsNullContentType : (CallerEntity?) -> Nothing? {
    override fun invoke(item: CallerEntity?): Nothing? = null
}
