/*
 * Builds a snapshot of the app's stored records for a voice helper: today's call counts, missed
 * callers not yet called back, leads, open enquiries, active AMC clients, scheduled alarms,
 * revenue sums, message statistics, and records touched within a date range parsed from the query.
 * Everything is read through one WhoCallerDatabase instance, filtered in memory and packed into a
 * VenomAiEngine.AppIntelligenceContext. A failure outside the message block returns a context
 * marked unavailable instead of throwing.
 */
package com.example.util

import android.content.Context
import com.example.data.db.WhoCallerDatabase
import com.example.data.model.CallType
import java.util.Calendar

suspend fun gatherAppIntelligenceContext(context: Context, query: String): VenomAiEngine.AppIntelligenceContext {
    return try {
        val db = WhoCallerDatabase.getDatabase(context)
        val calendar = Calendar.getInstance()
        // Zeroing the hour through the millisecond in local time gives today's midnight. The
        // "today" filters below use only this lower bound, so entries with future timestamps also
        // count as today.
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        val todayStart = calendar.timeInMillis

        val allLogs = db.callLogDao().getAllCallLogsList()
        val todayLogs = allLogs.filter { it.timestamp >= todayStart }

        val incomingCount = todayLogs.count { it.callType == CallType.INCOMING }
        val outgoingCount = todayLogs.count { it.callType == CallType.OUTGOING }
        val missedCount = todayLogs.count { it.callType == CallType.MISSED }
        // A log counts as spam if it is flagged or has the type BLOCKED, so a flagged INCOMING
        // call is counted here and also in incomingCount.
        val spamCount = todayLogs.count { it.isSpam || it.callType == CallType.BLOCKED }

        // Extract unanswered callers
        val missedLogs = todayLogs.filter { it.callType == CallType.MISSED }
        // A missed caller counts as answered only if an outgoing call to the exact same phone
        // string happened today. The same number written in a different format does not match.
        val answeredNumbers = todayLogs.filter { it.callType == CallType.OUTGOING }.map { it.phone }.toSet()
        val unanswered = missedLogs.filter { it.phone !in answeredNumbers }
        // A blank name falls back to the phone number. distinct() runs after that mapping, so a
        // caller missed twice appears once, and at most the first three in log order are kept.
        val unansweredNames = unanswered.map { it.callerName.ifBlank { it.phone } }.distinct().take(3)

        // Fetch leads and enquiries
        val allContacts = db.businessCrmDao().getAllBusinessContactsList()
        val leads = allContacts.filter { it.isLead && !it.isDeleted }
        // A lead counts if it was created or last contacted since midnight, so an older lead that
        // was called today is included.
        val leadsAddedToday = leads.count {
            it.createdAt >= todayStart || it.lastContactedTimestamp >= todayStart
        }
        
        val allEnquiries = db.enquiryDao().getAllEnquiriesList()
        // Only the exact status string "CLOSED" is excluded, because the comparison is
        // case-sensitive.
        val activeEnquiries = allEnquiries.filter { !it.isDeleted && it.status != "CLOSED" }
        
        // Fetch AMCs
        val amcClients = allContacts.filter { it.isAmcClient && it.amcStatus.equals("ACTIVE", true) && !it.isDeleted }
        
        // Alarms
        val activeAlarms = db.callAlarmDao().getActiveAlarms()

        // Format active schedule for AI
        val scheduleList = activeAlarms.map { alarm ->
            val amPm = if (alarm.hour >= 12) "PM" else "AM"
            // Converts to 12-hour time: hour 0 gives 12 AM, 12 gives 12 PM, and 15 gives 3 PM. The
            // minute is padded to two digits, so 15:05 becomes "3:05 PM".
            val displayHour = if (alarm.hour == 0) 12 else if (alarm.hour > 12) alarm.hour - 12 else alarm.hour
            val timeStr = String.format(java.util.Locale.US, "%d:%02d %s", displayHour, alarm.minute, amPm)
            val alarmType = alarm.alarmType.uppercase(java.util.Locale.US)
            // Any alarm type that is not recognised is labelled "Call Alarm".
            val typeStr = when (alarmType) {
                "VIDEO" -> "Video Alarm"
                "NOVELTY", "NOVELTY_CAMERA" -> "Novelty Camera Viewfinder Alarm"
                else -> "Call Alarm"
            }
            val personStr = if (alarm.contactName.isNotBlank()) " with ${alarm.contactName}" else ""
            "${alarm.title} ($typeStr at $timeStr$personStr)"
        }

        // Financial
        val closedBizRev = allContacts.filter { !it.isDeleted }.sumOf { it.closedDealAmount + it.advancePaidAmount }
        // The AMC fee is summed only over active AMC clients, and closedBizRev over every contact
        // that is not deleted. Neither sum is filtered by date.
        val amcRev = amcClients.sumOf { it.amcAnnualFee }
        val totalRev = closedBizRev + amcRev

        // Records touched within the date range named in the query
        val range = VenomAiEngine.parseTargetDateRange(query)
        val targetedSales = mutableListOf<String>()
        // A null range means the query named no dates, and targetedSales then stays empty.
        if (range != null) {
            val start = range.first
            val end = range.second

            // Both ends of the range are inclusive. A contact matches if either its creation time
            // or its last-contact time falls inside the range.
            val targetedLeads = allContacts.filter { contact ->
                (contact.createdAt in start..end || contact.lastContactedTimestamp in start..end) && !contact.isDeleted
            }
            targetedLeads.forEach { c ->
                val typeStr = if (c.isLead) "Lead" else "Business Contact"
                val compStr = if (c.company.isNotBlank()) " from ${c.company}" else ""
                targetedSales.add("${c.name.ifBlank { "Contact" }} (${c.phone}$compStr) as $typeStr")
            }

            val targetedEnquiries = allEnquiries.filter { enquiry ->
                (enquiry.createdAt in start..end || enquiry.updatedAt in start..end) && !enquiry.isDeleted
            }
            targetedEnquiries.forEach { e ->
                targetedSales.add("${e.name.ifBlank { "Enquiry" }} (${e.phone}) for ${e.requirement.ifBlank { e.title }}")
            }
        }

        // Message statistics; on failure the values read so far are kept
        var totalMessages = 0
        var unreadMessages = 0
        var totalDistinctChatUsers = 0
        var recentChatUsers = emptyList<String>()
        // Each value is assigned as soon as it is read. If a later call throws, the earlier values
        // are kept and the remaining ones stay zero or empty.
        try {
            totalMessages = db.smsDao().countMessages()
            unreadMessages = db.smsDao().countUnreadMessages()
            totalDistinctChatUsers = db.smsDao().countDistinctMessageSenders()
            recentChatUsers = db.smsDao().getRecentMessageSenderNames(3)
        } catch (e: Exception) {
            SafeLog.w("VenomAiEngine", "The messages could not be read for the voice helper", e)
        }

        VenomAiEngine.AppIntelligenceContext(
            totalCallsToday = todayLogs.size,
            incomingCallsToday = incomingCount,
            outgoingCallsToday = outgoingCount,
            missedCallsToday = missedCount,
            spamCallsToday = spamCount,
            totalLeads = leads.size,
            newLeadsToday = leadsAddedToday,
            activeEnquiriesCount = activeEnquiries.size,
            activeAmcCount = amcClients.size,
            activeAlarmsCount = activeAlarms.size,
            activeAlarmSummaries = scheduleList,
            missedCallbacksCount = unanswered.size,
            missedCallbackNames = unansweredNames,
            totalTrackedRevenue = totalRev,
            amcRevenue = amcRev,
            closedDealsRevenue = closedBizRev,
            registeredNumbersSummary = targetedSales,
            totalMessages = totalMessages,
            unreadMessages = unreadMessages,
            totalMessageSenders = totalDistinctChatUsers,
            recentMessageSenderNames = recentChatUsers,
            totalSavedContacts = allContacts.count { !it.isDeleted }
        )
    } catch (e: Exception) {
        SafeLog.w("VenomAiEngine", "The app records could not be read for the voice helper", e)
        // Only the availability flag is passed here. Every other field keeps the constructor's
        // defaults.
        VenomAiEngine.AppIntelligenceContext(dataAvailable = false)
    }
}
