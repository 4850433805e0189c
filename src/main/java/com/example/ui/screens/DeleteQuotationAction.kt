/*
 * Binds one contact to the delete callback so it can be passed where a no-argument action is
 * expected.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

internal class DeleteQuotationAction(
  private val onDeleteQuotation: (BusinessContactEntity) -> Unit,
  private val contact: BusinessContactEntity,
) : Function0<Unit> {
  override fun invoke() {
    onDeleteQuotation(contact)
  }
}
