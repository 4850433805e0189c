/*
 * Content-type function that returns null for every item, giving all items one type.
 */
package com.example.ui.screens

// Default per-item content type: none.
private class PipelineItemsDefaultKey : Function1<Any, Any?> {
    override fun invoke(
        param: Any
    ): Any? = null
}
