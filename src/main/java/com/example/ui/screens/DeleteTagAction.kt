/*
 * Wraps a tag and a delete callback as a no-argument action that forwards that tag.
 */
package com.example.ui.screens

class DeleteTagAction(
    private val onDeleteTag: (String) -> Unit,
    private val tag: String,
) : () -> Unit {
    override fun invoke() {
        onDeleteTag(tag)
    }
}
