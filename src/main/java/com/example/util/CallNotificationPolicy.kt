package com.example.util

/**
 * Which call notices are cleared, and which stay, around the end of a call.
 */
object CallNotificationPolicy {

    /**
     * The notices that must be cleared the instant the call is known to be
     * over, so the ongoing-call notice does not keep counting after hang-up.
     */
    fun noticesToClearWhenTheCallEnds(
        ongoingNotificationId: Int,
        incomingNotificationId: Int,
    ): List<Int> = listOf(ongoingNotificationId, incomingNotificationId)

    /**
     * How long the "call ended" notice stays before it leaves.
     */
    const val ENDED_NOTICE_LIFETIME_MILLIS = 2_000L

    /**
     * The notices that stay while a call is still running.
     */
    fun noticesThatStayWhileTheCallIsRunning(
        ongoingNotificationId: Int,
        incomingNotificationId: Int,
    ): List<Int> = listOf(ongoingNotificationId, incomingNotificationId)

    /**
     * Whether [noticeId] is the ended notice, which leaves on its own. The
     * caller supplies the id of the ended notice explicitly.
     */
    fun leavesOnItsOwn(noticeId: Int, endedNoticeId: Int): Boolean =
        noticeId == endedNoticeId
}
