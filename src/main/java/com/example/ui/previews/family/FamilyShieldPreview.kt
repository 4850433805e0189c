/*
 * Builds one consistent set of fixed family data and passes all of it to FamilyShieldScreen in a
 * single preview. Every log and message carries familyGroup's groupCode and the first child's
 * number as memberPhone (childUid in the WhatsApp and SMS records). The parent session copies its
 * group fields from familyGroup. This keeps identifiers matched across members, logs, places and
 * zone events. Nothing is loaded or written: each value
 * is a private constant read when the preview composes.
 */
package com.example.ui.previews.family

import androidx.compose.runtime.Composable
import com.example.data.api.ParentalSyncService
import com.example.data.model.ChildLocation
import com.example.data.model.FamilyCallLog
import com.example.data.model.FamilySmsMessage
import com.example.data.model.FamilyWhatsAppCallLog
import com.example.data.model.ParentalGroup
import com.example.data.model.ParentalMember
import com.example.data.model.ParentalRole
import com.example.data.model.ParentalSession
import com.example.ui.previews.PreviewTheme
import com.example.util.FamilyZoneWatcher
import com.example.ui.screens.FamilyShieldScreen

/**
 * The session, call logs, app calls and messages all read groupCode from here, so changing it keeps
 * them in step.
 */
private val familyGroup = ParentalGroup(
    groupCode = "FAM7K2M9",
    groupName = "Sharma Family Circle",
    parentName = "Geetha Sharma",
    parentPhone = "+919845000001",
    createdAt = 1763520000000L,
)

/**
 * Session for the parent role. Its group fields are read from familyGroup rather than retyped, and
 * memberPhone equals parentPhone, so the signed-in parent is also the group's owner.
 */
private val parentSession = ParentalSession(
    role = ParentalRole.PARENT,
    groupCode = familyGroup.groupCode,
    groupName = familyGroup.groupName,
    parentName = familyGroup.parentName,
    parentPhone = familyGroup.parentPhone,
    memberName = "Geetha Sharma",
    memberPhone = "+919845000001",
    isConsentAccepted = true,
)

/**
 * Spans in milliseconds. HOUR is 60 * 60 * 1000 = 3,600,000 and MINUTE is 60 * 1000 = 60,000. The
 * final Long factor makes each product a Long.
 */
private const val HOUR = 60 * 60 * 1000L
private const val MINUTE = 60 * 1000L

/**
 * Two children whose lastSyncTime equals their location's timestamp. They fall 240,000
 * ms and 660,000 ms before the group's createdAt. Here ChildLocation is built positionally,
 * in the order latitude, longitude, accuracy, batteryLevel, addressText, timestamp, which the
 * named form below spells out.
 */
private val familyMembers = listOf(
    ParentalMember(
        memberName = "Aarav Sharma",
        memberPhone = "+919845000002",
        role = "child",
        deviceName = "Aarav's Phone",
        lastSyncTime = 1763519760000L,
        location = ChildLocation(12.97160, 77.59460, 12f, 78, "Indiranagar, Bengaluru", 1763519760000L),
    ),
    ParentalMember(
        memberName = "Ilaan Sharma",
        memberPhone = "+919845000003",
        role = "child",
        deviceName = "Ilaan's Phone",
        lastSyncTime = 1763519340000L,
        location = ChildLocation(12.93520, 77.62450, 24f, 45, "Koramangala, Bengaluru", 1763519340000L),
    ),
)

/**
 * Repeats the first member's location exactly, and its coordinates equal the zone-home place, so
 * the standalone location matches that member and lies at the home place's centre.
 */
private val childLocation = ChildLocation(
    latitude = 12.97160,
    longitude = 77.59460,
    accuracy = 12f,
    batteryLevel = 78,
    addressText = "Indiranagar, Bengaluru",
    timestamp = 1763519760000L,
)

/**
 * Three calls under the first child's memberPhone, listed newest first by timestamp. Each
 * syncedAt is timestamp plus 60,000 ms, for example 1763519280000 + 60000 =
 * 1763519340000. The MISSED entry has duration 0.
 */
private val familyCallLogs = listOf(
    FamilyCallLog(
        id = 1L,
        groupCode = familyGroup.groupCode,
        memberPhone = "+919845000002",
        callerName = "Sunrise Hospital",
        phone = "+919812345678",
        callType = "INCOMING",
        durationSeconds = 95,
        timestamp = 1763519280000L,
        simSlot = 1,
        syncedAt = 1763519340000L,
    ),
    FamilyCallLog(
        id = 2L,
        groupCode = familyGroup.groupCode,
        memberPhone = "+919845000002",
        callerName = "Unknown Caller",
        phone = "+919700000003",
        callType = "MISSED",
        durationSeconds = 0,
        timestamp = 1763517120000L,
        simSlot = 1,
        syncedAt = 1763517180000L,
    ),
    FamilyCallLog(
        id = 3L,
        groupCode = familyGroup.groupCode,
        memberPhone = "+919845000002",
        callerName = "Ilaan Sharma",
        phone = "+919845000003",
        callType = "OUTGOING",
        durationSeconds = 240,
        timestamp = 1763509200000L,
        simSlot = 2,
        syncedAt = 1763509260000L,
    ),
)

/**
 * One voice call and one video call, newest first, each with its heartbeat 60,000 ms after
 * timestamp. The two use different source values, so each value is represented once.
 */
private val familyWhatsAppCalls = listOf(
    FamilyWhatsAppCallLog(
        id = 1L,
        childId = familyGroup.groupCode,
        childUid = "+919845000002",
        contactName = "Ilaan Sharma",
        contactPhone = "+919845000003",
        callType = "INCOMING",
        isVideo = false,
        durationSeconds = 65,
        timestamp = 1763518800000L,
        syncedAt = 1763518860000L,
        source = "whatsapp",
    ),
    FamilyWhatsAppCallLog(
        id = 2L,
        childId = familyGroup.groupCode,
        childUid = "+919845000002",
        contactName = "Ilaan Sharma",
        contactPhone = "+919845000003",
        callType = "OUTGOING",
        isVideo = true,
        durationSeconds = 130,
        timestamp = 1763512800000L,
        syncedAt = 1763512860000L,
        source = "whatsapp_business",
    ),
)

/**
 * One outgoing and one incoming message, newest first, again with syncedAt one minute
 * after timestamp. The incoming message's contactPhone is familyGroup's parentPhone.
 */
private val familyMessages = listOf(
    FamilySmsMessage(
        id = 1L,
        childId = familyGroup.groupCode,
        childUid = "+919845000002",
        contactName = "Ilaan Sharma",
        contactPhone = "+919845000003",
        body = "I am home by seven.",
        isOutgoing = true,
        timestamp = 1763517900000L,
        syncedAt = 1763517960000L,
    ),
    FamilySmsMessage(
        id = 2L,
        childId = familyGroup.groupCode,
        childUid = "+919845000002",
        contactName = "Geetha Sharma",
        contactPhone = "+919845000001",
        body = "Did you take your lunch?",
        isOutgoing = false,
        timestamp = 1763512800000L,
        syncedAt = 1763512860000L,
    ),
)

/**
 * Places built positionally. Their id strings are what the zone events reference through placeId,
 * and the home place's coordinates equal childLocation.
 */
private val familyPlaces = listOf(
    FamilyZoneWatcher.Place("zone-school", "Little Steps School", 12.97840, 77.64080, 120.0),
    FamilyZoneWatcher.Place("zone-home", "Home", 12.97160, 77.59460, 90.0),
)

/**
 * An ARRIVED then DEPARTED pair for the first child at zone-school, in ascending time.
 * 1763518200000 − 1763512800000 = 5,400,000 ms, which is 90 minutes between them. The coordinates
 * repeat the school place's centre.
 */
private val familyZoneEvents = listOf(
    ParentalSyncService.FamilyZoneEvent(
        eventId = "evt-1",
        zoneId = "zone-school",
        zoneName = "Little Steps School",
        memberPhone = "+919845000002",
        memberName = "Aarav Sharma",
        eventType = "ARRIVED",
        latitude = 12.97840,
        longitude = 77.64080,
        occurredAtMs = 1763512800000L,
    ),
    ParentalSyncService.FamilyZoneEvent(
        eventId = "evt-2",
        zoneId = "zone-school",
        zoneName = "Little Steps School",
        memberPhone = "+919845000002",
        memberName = "Aarav Sharma",
        eventType = "DEPARTED",
        latitude = 12.97840,
        longitude = 77.64080,
        occurredAtMs = 1763518200000L,
    ),
)

@Composable
fun FamilyShieldScreenPreview() {
    PreviewTheme {
        // Every data argument comes from the constants above and the callbacks do nothing, so the
        // screen renders from fixed values alone.
        FamilyShieldScreen(
            session = parentSession,
            places = familyPlaces,
            zoneEvents = familyZoneEvents,
            statusMessage = null,
            onRefresh = {},
            onRemovePlace = {},
            onBack = {},
        )
    }
}

/**
 * Family shield screen for a parent session.
 */
internal object ComposableSingletonsFamilyShieldPreviewKt {
  val familyShieldScreen: @Composable () -> Unit = @Composable() {
    FamilyShieldScreen(
      session = parentSession,
      places = familyPlaces,
      zoneEvents = familyZoneEvents,
      statusMessage = null,
      onRefresh = {  },
      onRemovePlace = {  },
      onBack = {  }
    )
  }
}
