/*
 * Binds one contact to the edit callback so it can be passed where a no-argument action is
 * expected.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

internal class EditContactAction(
  private val onEditContact: (BusinessContactEntity) -> Unit,
  private val contact: BusinessContactEntity,
) : Function0<Unit> {
  override fun invoke() {
    onEditContact(contact)
  }
}
