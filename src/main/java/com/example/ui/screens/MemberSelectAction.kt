/*
 * Click handler that stores the chosen name and the matching member's phone, or an empty phone
 * when no member has that name.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import com.example.data.model.ParentalMember

private class MemberSelectAction(
    private val name: String,
    private val members: List<ParentalMember>,
    private val selectedMemberName: MutableState<String>,
    private val selectedMemberPhone: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedMemberName.value = name
        // Duplicate names resolve to the first entry.
        val member = members.firstOrNull { it.memberName == name }
        val phone = member?.memberPhone ?: ""
        selectedMemberPhone.value = phone
    }
}
