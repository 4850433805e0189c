/*
 * Renders design-time previews of the staff member dashboard and its three tabs, each wrapped in
 * PreviewTheme (the dialogs' previews stand in StaffSupervisionPreviews.kt).
 * FakeSupervisionRepository feeds empty staff and summary flows to everything that takes a
 * repository, including the SupervisionViewModel built for the dashboard. FakeDashboardViewModel
 * holds one fixed screen and ignores navigation. Each preview builds its own StaffMemberEntity and
 * repository and passes no-op callbacks, so no state is shared between previews and nothing
 * persists between interactions.
 */
package com.example.ui.previews.business

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.example.data.model.StaffMemberEntity
import com.example.data.model.StaffSupervisionSummaryRow
import com.example.ui.previews.PreviewTheme
import io.mockk.mockk
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flowOf

// ============================================================================
// Staff supervision manager dashboard (BUSINESS)
// ============================================================================

// Repository stand-in that emits no staff and no summary rows.
private class FakeSupervisionRepository : SupervisionRepository(context = mockk(relaxed = true)) {
    /**
     * flowOf makes one emission and then completes, so any collector settles at once on an empty
     * list instead of waiting for more data.
     */
    override fun observeStaff(): Flow<List<StaffMemberEntity>> = flowOf(emptyList())
    override fun observeSummary(): Flow<List<StaffSupervisionSummaryRow>> = flowOf(emptyList())
}

// Minimal DashboardViewModel so the dashboard preview has one to pass.
private class FakeDashboardViewModel : DashboardViewModel() {
    /**
     * The value starts at AppScreen.TASKS, and because navigateTo below does nothing, it stays
     * there for the life of the preview.
     */
    override val currentScreen: StateFlow<AppScreen> = MutableStateFlow(AppScreen.TASKS)
    override fun navigateTo(screen: AppScreen) {}
}

// ── Manager dashboard states ─────────────────────────────────────────────────

@Preview(name = "Supervision State (STAFF)", group = "*")
@Composable
fun StaffMemberDashboardPreview() = PreviewTheme {
    val member = StaffMemberEntity(
        id = "staff-1",
        displayNumber = "+919812345678",
        designation = "Receptionist",
        ratePerAdmit = 150.0,
        pairingToken = "PAIR-XYZ-1234"
    )
    // The Ready state reports 12 calls today and a logged-in member, while the goal limit of 500
    // is passed separately. The empty goalsSection lambda leaves that slot blank, and the view
    // model reads the empty repository flows.
    MemberDashboardWrapper(
        state = StaffDashboardState.Ready(
            member = member,
            todayCalls = 12,
            loggedIn = true
        ),
        supervisionViewModel = com.example.data.SupervisionViewModel(FakeSupervisionRepository()),
        dashboardViewModel = FakeDashboardViewModel(),
        loadedGoalLimit = 500,
        onBack = {},
        onNavigate = {},
        goalsSection = {},
        onLogSale = { _, _, _, _, _, _ -> }
    )
}

// ── Dashboard tabs ───────────────────────────────────────────────────────────

@Preview(name = "Daily Goal Tab Empty (STAFF)", group = "*")
@Composable
fun StaffGoalsTabPreview() = PreviewTheme {
    val member = StaffMemberEntity(
        id = "staff-1",
        displayNumber = "+919812345678",
        designation = "Receptionist",
        ratePerAdmit = 150.0,
        pairingToken = "PAIR-XYZ-1234"
    )
    // staffId is taken from member.id, so both arguments refer to "staff-1".
    GoalsTabContent(
        repository = FakeSupervisionRepository(),
        staffId = member.id,
        member = member,
        onLogSale = { _, _, _, _, _, _ -> }
    )
}

@Preview(name = "Routed Devices & PIN (STAFF)", group = "*")
@Composable
fun StaffDevicesTabPreview() = PreviewTheme {
    val member = StaffMemberEntity(
        id = "staff-1",
        displayNumber = "+919812345678",
        designation = "Receptionist",
        ratePerAdmit = 150.0,
        pairingToken = "PAIR-XYZ-1234"
    )
    // Only the member is passed, so the tab works from that entity's fields alone.
    DevicesTabContent(member = member)
}

@Preview(name = "Call History Logs (STAFF)", group = "*")
@Composable
fun StaffCallLogsTabPreview() = PreviewTheme {
    // Only the staff id is given, and this preview supplies no repository or log list to the tab.
    CallLogsTabContent(staffId = "staff-1")
}
