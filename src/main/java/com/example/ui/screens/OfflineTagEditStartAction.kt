/*
 * Starts editing a tag on click. It marks the tag as the one being edited and fills the name and
 * colour edit states with the tag's current values. As a Function0, it can be passed wherever a ()
 * -> Unit is expected.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.model.ContactTagEntity

import kotlin.jvm.functions.Function0

internal class OfflineTagEditStartAction(
    private val tag: ContactTagEntity,
    private val editingTagItem: MutableState<ContactTagEntity?>,
    private val editedName: MutableState<String>,
    private val editedColorHex: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        setEditingTagItem(editingTagItem = editingTagItem, value = tag)
        setEditedName(editedName = editedName, value = tag.name)
        setEditedColorHex(editedColorHex = editedColorHex, value = tag.colorHex)
    }
}

private fun setEditingTagItem(editingTagItem: MutableState<ContactTagEntity?>, value: ContactTagEntity) { editingTagItem.value = value }

private fun setEditedName(editedName: MutableState<String>, value: String) { editedName.value = value }

private fun setEditedColorHex(editedColorHex: MutableState<String>, value: String) { editedColorHex.value = value }
