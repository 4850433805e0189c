/*
 * Binds one client to the edit callback, giving a no-argument action for that client.
 */
package com.example.ui.screens

import com.example.data.model.BusinessContactEntity

private class AmcEditAction(
    private val onEditAmc: (BusinessContactEntity) -> Unit,
    private val client: BusinessContactEntity,
) : () -> Unit {
    override fun invoke() = onEditAmc(client)
}
