/*
 * What the Family Shield tab does with the family circle, for one composition of the tab: a parent
 * starts a circle and keeps its PIN, adds, renames and removes members (kept as family member rows
 * on this phone), saves places and locates members; a member joins with a code and leaves. Each
 * action calls ParentalSyncService, writes the session through ParentalPreferencesRepository and
 * puts the outcome in [notice], which the tab shows.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import com.example.data.api.ParentalSyncService
import com.example.data.api.getChildLocation
import com.example.data.api.joinGroup
import com.example.data.api.leaveGroup
import com.example.data.api.removeMember
import com.example.data.api.saveFamilyZone
import com.example.data.api.updateMember
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.ChildLocation
import com.example.data.model.FamilyMemberEntity
import com.example.data.model.ParentalSession
import com.example.data.repository.ParentalPreferencesRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class FamilyShieldActions(private val context: Context, private val scope: CoroutineScope) {
    val prefs = ParentalPreferencesRepository(context)
    private val dao get() = WhoCallerDatabase.getDatabase(context).parentalDao()

    /** The last outcome to show at the top of the tab. */
    val notice = mutableStateOf<String?>(null)

    /** The last location the circle gave for each member, by phone. */
    val locations = mutableStateMapOf<String, ChildLocation>()

    /** Runs [block] off the click and shows the message it returns, if any. */
    private fun act(block: suspend () -> String?) {
        scope.launch { block()?.let { notice.value = it } }
    }

    private fun Throwable.text(fallback: String) = message?.takeIf { it.isNotBlank() } ?: fallback

    /** Parent: starts a circle and keeps this phone as its parent, guarded by [pin]. */
    fun createCircle(circleName: String, parentName: String, parentPhone: String, pin: String) = act {
        if (!prefs.isValidUserPin(pin)) return@act "Choose a parent PIN of 4 to 6 digits (not 1234)."
        ParentalSyncService.createGroup(parentPhone, circleName, parentName).fold(
            onSuccess = { group ->
                prefs.saveParentSession(group.groupCode, group.groupName, group.parentName, group.parentPhone, pin)
                "Your family circle is ready. Its code is ${group.groupCode}."
            },
            onFailure = { it.text("We couldn't start your family circle just now.") },
        )
    }

    /** Member: joins the circle [code] after agreeing to share with it. */
    fun joinCircle(code: String, memberName: String, memberPhone: String) = act {
        val phone = ParentalSyncService.resolveSelfPhone(memberPhone)
        prefs.setConsentAccepted(true)
        ParentalSyncService.joinGroup(code, memberName, phone, "child").fold(
            onSuccess = { (groupName, parentName) ->
                prefs.saveChildSession(code.trim().uppercase(), groupName, parentName, "", memberName.trim(), phone, "")
                "You joined $groupName."
            },
            onFailure = { it.text("We couldn't join that family circle just now.") },
        )
    }

    /** Takes this phone out of its circle and forgets the circle here. */
    fun leaveCircle(session: ParentalSession) = act {
        ParentalSyncService.leaveGroup(session.groupCode, session.memberPhone).fold(
            onSuccess = {
                prefs.clearSession()
                "This phone left ${session.groupName.ifBlank { "the family circle" }}."
            },
            onFailure = { it.text("We couldn't leave the family circle just now.") },
        )
    }

    fun changePin(pin: String) = act {
        if (!prefs.isValidUserPin(pin)) return@act "Choose a parent PIN of 4 to 6 digits (not 1234)."
        prefs.updateParentPin(pin)
        "The parent PIN was changed."
    }

    /** Parent: adds a child, once the consent was given, and keeps the member on this phone. */
    fun addChild(groupCode: String, name: String, phone: String) = act {
        prefs.setConsentAccepted(true)
        ParentalSyncService.addChildMember(groupCode, name, phone).fold(
            onSuccess = {
                dao.insertFamilyMember(FamilyMemberEntity(groupCode = groupCode, memberName = name.trim(), memberPhone = phone.trim(), role = "child"))
                "${name.trim()} was added to the family circle."
            },
            onFailure = { it.text("We couldn't add that family member just now.") },
        )
    }

    fun updateMember(member: FamilyMemberEntity, name: String, role: String) = act {
        ParentalSyncService.updateMember(member.groupCode, member.memberPhone, name, role).fold(
            onSuccess = {
                dao.updateFamilyMember(member.copy(memberName = name.trim(), role = role.trim()))
                "${name.trim()} was updated."
            },
            onFailure = { it.text("We couldn't update that family member just now.") },
        )
    }

    fun removeMember(member: FamilyMemberEntity) = act {
        ParentalSyncService.removeMember(member.groupCode, member.memberPhone).fold(
            onSuccess = {
                dao.removeFamilyMember(member.groupCode, member.memberPhone)
                "${member.memberName} was taken out of the family circle."
            },
            onFailure = { it.text("We couldn't remove that family member just now.") },
        )
    }

    /** Asks the circle where [member] last was. */
    fun locate(member: FamilyMemberEntity) = act {
        ParentalSyncService.getChildLocation(member.groupCode, member.memberPhone).fold(
            onSuccess = { locations[member.memberPhone] = it; null },
            onFailure = { "${member.memberName}: ${it.text("We couldn't load the live location just now.")}" },
        )
    }

    /** Saves a place for the circle, then [onSaved] reloads the places. */
    fun savePlace(groupCode: String, name: String, latitude: String, longitude: String, radius: String, onSaved: () -> Unit) = act {
        val lat = latitude.trim().toDoubleOrNull()
        val lng = longitude.trim().toDoubleOrNull()
        val meters = radius.trim().toIntOrNull()
        if (name.isBlank() || lat == null || lng == null || meters == null || meters <= 0) {
            return@act "Give the place a name, its latitude and longitude and a radius in metres."
        }
        ParentalSyncService.saveFamilyZone(groupCode, "", name, lat, lng, meters).fold(
            onSuccess = { onSaved(); "${it.zoneName} was saved." },
            onFailure = { it.text("We couldn't save that place just now.") },
        )
    }
}
