/*
 * Click handler that opens renaming for a nearby phone, passing its address and current custom
 * name, or an empty string if none.
 */
package com.example.ui.screens

import com.example.util.NearbyPhone

class OpenRenameAction(
    private val onOpenRename: (String, String) -> Unit,
    private val phone: NearbyPhone,
    private val customNames: Map<String, String>
) : Function0<Unit> {
    override fun invoke() = onOpenRename(phone.address, customNames[phone.address] ?: "")
}
