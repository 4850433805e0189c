/*
 * Holds a set of composable lambdas that render the business CRM tabs and dialogs from fixed
 * sample data, with every user action wired to a callback that does nothing. Each lambda is built
 * once through composableLambdaInstance under its own integer key and kept as an object property,
 * so the same instance is reused every time it is composed. Two of them place another lambda
 * inside a full-size Surface painted with the theme's background color, which gives the enquiries
 * and networking tabs a filled backdrop. Every body runs the same sequence: record source
 * information, skip when allowed, start a trace if one is running, build remembered no-op
 * callbacks through rememberCallback, call the target composable, then end the trace.
 */
package com.example.ui.previews.business

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import com.example.data.model.BusinessContactEntity
import com.example.data.model.EnquiryEntity
import com.example.data.model.NetworkingContactEntity
import com.example.ui.screens.AddEnquiryDialog
import com.example.ui.screens.AddNetworkingContactDialog
import com.example.ui.screens.BusinessModeConsentDialog
import com.example.ui.screens.BusinessNetworkingSubTab
import com.example.ui.screens.ContactFullPipelineViewerDialog
import com.example.ui.screens.EditNetworkingContactDialog
import com.example.ui.screens.EnquiriesSubTab

object `ComposableSingletons$CrmEnquiryPreviewsKt` {
    /**
     * Renders the enquiries sub-tab from BusinessPreviewData.enquiries and serves as the content
     * of the Surface built in lambda$-1439967564.
     */
    internal val `lambda$-2033842055`: Function2<Composer, Int, Unit> = composableLambdaInstance(-2033842055, false) { composer: Composer, i: Int ->
        sourceInformation(composer, "C40@1671L2,41@1709L2,42@1742L11,43@1786L2,44@1824L2,45@1861L2,46@1899L2,37@1528L387:CrmEnquiryPreviews.kt#fsbs4a")
        // When the low two bits of the change flags equal 2 and the composer reports that it may
        // skip, nothing in the body runs and the group is closed as it was, so no callbacks are
        // rebuilt and no child is recomposed.
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            // The trace is started only while tracing is active, and the matching traceEventEnd
            // further down is guarded by the same check, so every start is paired with an end.
            if (isTraceInProgress()) {
                traceEventStart(-2033842055, i, -1, "com.example.ui.previews.business.ComposableSingletons\$CrmEnquiryPreviewsKt.lambda\$-2033842055.<anonymous> (CrmEnquiryPreviews.kt:37)")
            }
            // The sample list is handed to the tab exactly as stored; this lambda does not filter,
            // sort or copy it.
            val enquiries = BusinessPreviewData.enquiries
            // Action callbacks — no-ops
            val onStageChange: (String) -> Unit = rememberCallback(composer, -312090149) { {  } }
            // Each rememberCallback call uses its own remembered slot, so these calls must keep
            // the same order in every composition or a slot would return a callback of a different
            // type.
            val onAddInteraction: () -> Unit = rememberCallback(composer, -312088933) { {  } }
            val onUpdateEnquiry: (String, String) -> Unit = rememberCallback(composer, -312087868) { { _, _ -> } }
            val onDeleteEnquiry: (String) -> Unit = rememberCallback(composer, -312086469) { {  } }
            val onOpenCrmHub: (EnquiryEntity) -> Unit = rememberCallback(composer, -312085253) { {  } }
            val onSendMessage: (String) -> Unit = rememberCallback(composer, -312084069) { {  } }
            val onContactPerson: (EnquiryEntity) -> Unit = rememberCallback(composer, -312082853) { {  } }
            // Every callback here ignores its arguments, so changing a stage, updating or deleting
            // an enquiry, or sending a message in this rendering leaves the sample data unchanged.
            EnquiriesSubTab(
                enquiries = enquiries,
                activeOrgId = "",
                onStageChange = onStageChange,
                onAddInteraction = onAddInteraction,
                onUpdateEnquiry = onUpdateEnquiry,
                onDeleteEnquiry = onDeleteEnquiry,
                onOpenCrmHub = onOpenCrmHub,
                onSendMessage = onSendMessage,
                onContactPerson = onContactPerson,
                composer = composer,
                changed = 907767216,
                changed1 = 0,
                default = 15488
            )

            // This closes the trace section that was opened above, and it is guarded by the same
            // check.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Wraps the enquiries tab lambda in a Surface that fills the available space and uses the
     * background color of the current MaterialTheme color scheme.
     */
    internal val `lambda$-1439967564`: Function2<Composer, Int, Unit> = composableLambdaInstance(-1439967564, false) { composer: Composer, i: Int ->
        sourceInformation(composer, "C35@1481L11,33@1391L534:CrmEnquiryPreviews.kt#fsbs4a")
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-1439967564, i, -1, "com.example.ui.previews.business.ComposableSingletons\$CrmEnquiryPreviewsKt.lambda\$-1439967564.<anonymous> (CrmEnquiryPreviews.kt:33)")
            }
            // The color scheme is read through the composer on each run, so a different enclosing
            // MaterialTheme changes the backdrop without any edit here.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.getColorScheme(composer, 6).background,
                content = `lambda$-2033842055`,
                composer = composer,
                changed = 12582918,
                default = 122
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Shows AddEnquiryDialog for a fixed contact id and name, with CALL as the starting mode;
     * unlike the two tabs, it is not wrapped in a Surface.
     */
    internal val `lambda$1237716190`: Function2<Composer, Int, Unit> = composableLambdaInstance(1237716190, false) { composer: Composer, i: Int ->
        sourceInformation(composer, "C60@2271L2,61@2296L26,56@2103L229:CrmEnquiryPreviews.kt#fsbs4a")
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1237716190, i, -1, "com.example.ui.previews.business.ComposableSingletons\$CrmEnquiryPreviewsKt.lambda\$1237716190.<anonymous> (CrmEnquiryPreviews.kt:56)")
            }
            // Dialog callbacks — no-ops
            val onDismiss: () -> Unit = rememberCallback(composer, -260676704) { {  } }
            // The seven-parameter lambda has to match the shape AddEnquiryDialog expects for
            // onAdd, including the Double in third place, even though every value is discarded.
            val onAdd: (String, String, Double, String, String, String, String) -> Unit = rememberCallback(composer, -260675880) { { _, _, _, _, _, _, _ -> } }
            AddEnquiryDialog(
                contactId = "+919000000801",
                contactName = "Sunrise Hospital",
                defaultMode = "CALL",
                onDismiss = onDismiss,
                onAdd = onAdd,
                composer = composer,
                changed = 28086,
                default = 0
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Shows the full pipeline dialog for the first sample lead, together with the complete list of
     * sample enquiries.
     */
    internal val `lambda$998076382`: Function2<Composer, Int, Unit> = composableLambdaInstance(998076382, false) { composer: Composer, i: Int ->
        sourceInformation(composer, "C73@2692L2,74@2723L2,75@2752L11,76@2792L11,70@2523L290:CrmEnquiryPreviews.kt#fsbs4a")
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(998076382, i, -1, "com.example.ui.previews.business.ComposableSingletons\$CrmEnquiryPreviewsKt.lambda\$998076382.<anonymous> (CrmEnquiryPreviews.kt:70)")
            }
            // first() throws NoSuchElementException when leads is empty, so this rendering needs
            // at least one sample lead.
            val contact = BusinessPreviewData.leads.first()
            val enquiries = BusinessPreviewData.enquiries
            // Dialog callbacks — no-ops
            val onDismiss: () -> Unit = rememberCallback(composer, 1373701824) { {  } }
            val onSetContactStage: (String) -> Unit = rememberCallback(composer, 1373702816) { {  } }
            // Both navigation callbacks take two strings and are passed to onNavigateToEnquiries
            // and onNavigateToCampaigns under different local names; the mapping is by parameter
            // name, not by local name.
            val onManageEnquiries: (String, String) -> Unit = rememberCallback(composer, 1373703753) { { _, _ -> } }
            val onManageCampaigns: (String, String) -> Unit = rememberCallback(composer, 1373705033) { { _, _ -> } }
            // The change flags are formed by OR-ing BusinessContactEntity's $stable value with a
            // fixed mask, so they rest on how that entity class is marked.
            ContactFullPipelineViewerDialog(
                contact = contact,
                enquiries = enquiries,
                onDismiss = onDismiss,
                onSetContactStage = onSetContactStage,
                onNavigateToEnquiries = onManageEnquiries,
                onNavigateToCampaigns = onManageCampaigns,
                composer = composer,
                changed = BusinessContactEntity.`$stable` or 0x36d80,
                default = 64
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Renders the networking sub-tab from BusinessPreviewData.networkingContacts and serves as the
     * content of the Surface built in lambda$1864914951.
     */
    internal val `lambda$634674914`: Function2<Composer, Int, Unit> = composableLambdaInstance(634674914, false) { composer: Composer, i: Int ->
        sourceInformation(composer, "C92@3290L2,93@3328L2,94@3368L2,95@3401L11,96@3445L2,97@3481L2,98@3519L2,89@3120L415:CrmEnquiryPreviews.kt#fsbs4a")
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(634674914, i, -1, "com.example.ui.previews.business.ComposableSingletons\$CrmEnquiryPreviewsKt.lambda\$634674914.<anonymous> (CrmEnquiryPreviews.kt:89)")
            }
            // The networking contacts are passed through unchanged, just as the enquiries list is
            // in the enquiries tab.
            val networkingContacts = BusinessPreviewData.networkingContacts
            // Action callbacks — no-ops
            val onAddNetworkingContact: (String) -> Unit = rememberCallback(composer, 37242212) { {  } }
            val onToggleUnlock: () -> Unit = rememberCallback(composer, 37243428) { {  } }
            val onUnlock: () -> Unit = rememberCallback(composer, 37244708) { {  } }
            val onRevoke: (String, String) -> Unit = rememberCallback(composer, 37245773) { { _, _ -> } }
            val onSetStage: (String) -> Unit = rememberCallback(composer, 37247172) { {  } }
            val onEdit: (NetworkingContactEntity) -> Unit = rememberCallback(composer, 37248324) { {  } }
            val onDelete: (NetworkingContactEntity) -> Unit = rememberCallback(composer, 37249540) { {  } }
            // Toggling, unlocking, revoking, staging, editing and deleting all reach empty
            // callbacks, so the tab shows the same sample contacts no matter what is tapped.
            BusinessNetworkingSubTab(
                networkingContacts = networkingContacts,
                activeOrgId = "",
                onAddNetworkingContact = onAddNetworkingContact,
                onToggleUnlock = onToggleUnlock,
                onUnlock = onUnlock,
                onRevoke = onRevoke,
                onSetStage = onSetStage,
                onEdit = onEdit,
                onDelete = onDelete,
                composer = composer,
                changed = 115043760,
                changed1 = 0,
                default = 1536
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Gives the networking tab the same full-size, theme-background Surface that
     * lambda$-1439967564 gives the enquiries tab, with identical modifier, flags and default mask.
     */
    internal val `lambda$1864914951`: Function2<Composer, Int, Unit> = composableLambdaInstance(1864914951, false) { composer: Composer, i: Int ->
        sourceInformation(composer, "C87@3073L11,85@2983L562:CrmEnquiryPreviews.kt#fsbs4a")
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(1864914951, i, -1, "com.example.ui.previews.business.ComposableSingletons\$CrmEnquiryPreviewsKt.lambda\$1864914951.<anonymous> (CrmEnquiryPreviews.kt:85)")
            }
            // Only the content lambda differs from the enquiries wrapper, so a change to the
            // backdrop has to be made in both places to keep the two renderings consistent.
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.getColorScheme(composer, 6).background,
                content = `lambda$634674914`,
                composer = composer,
                changed = 12582918,
                default = 122
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Shows the add networking contact dialog, which gets only its two callbacks and no sample
     * data.
     */
    internal val `lambda$-548188821`: Function2<Composer, Int, Unit> = composableLambdaInstance(-548188821, false) { composer: Composer, i: Int ->
        sourceInformation(composer, "C109@3782L2,110@3807L23,108@3730L110:CrmEnquiryPreviews.kt#fsbs4a")
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-548188821, i, -1, "com.example.ui.previews.business.ComposableSingletons\$CrmEnquiryPreviewsKt.lambda\$-548188821.<anonymous> (CrmEnquiryPreviews.kt:108)")
            }
            // Dialog callbacks — no-ops
            val onDismiss: () -> Unit = rememberCallback(composer, 1471522413) { {  } }
            // The six string parameters have to match the shape AddNetworkingContactDialog expects
            // for onSave; the values entered are discarded.
            val onSave: (String, String, String, String, String, String) -> Unit = rememberCallback(composer, 1471523234) { { _, _, _, _, _, _ -> } }
            // No default mask is passed because this call supplies every parameter the dialog
            // receives here.
            AddNetworkingContactDialog(
                onDismiss = onDismiss,
                onSave = onSave,
                composer = composer,
                changed = 54
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Shows the edit dialog filled with the first sample networking contact.
     */
    internal val `lambda$362251170`: Function2<Composer, Int, Unit> = composableLambdaInstance(362251170, false) { composer: Composer, i: Int ->
        sourceInformation(composer, "C121@4150L2,122@4175L2,119@4027L160:CrmEnquiryPreviews.kt#fsbs4a")
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(362251170, i, -1, "com.example.ui.previews.business.ComposableSingletons\$CrmEnquiryPreviewsKt.lambda\$362251170.<anonymous> (CrmEnquiryPreviews.kt:119)")
            }
            // first() throws NoSuchElementException when networkingContacts is empty, so this
            // rendering needs at least one sample networking contact.
            val targetContact = BusinessPreviewData.networkingContacts.first()
            // Dialog callbacks — no-ops
            val onDismiss: () -> Unit = rememberCallback(composer, 231027652) { {  } }
            // Any edited contact passed back is dropped, so saving in this rendering never changes
            // the sample data.
            val onUpdate: (NetworkingContactEntity) -> Unit = rememberCallback(composer, 231028452) { {

            } }
            // Its change flags OR NetworkingContactEntity's $stable value with a fixed mask, in
            // the same way as the pipeline dialog does with BusinessContactEntity.
            EditNetworkingContactDialog(
                targetContact = targetContact,
                onDismiss = onDismiss,
                onUpdate = onUpdate,
                composer = composer,
                changed = NetworkingContactEntity.`$stable` or 0x1b0
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>

    /**
     * Shows the business-mode consent dialog for a fixed organisation id of ORG with the role
     * OWNER.
     */
    internal val `lambda$-71039956`: Function2<Composer, Int, Unit> = composableLambdaInstance(-71039956, false) { composer: Composer, i: Int ->
        sourceInformation(composer, "C134@4481L2,135@4511L2,136@4543L2,131@4362L193:CrmEnquiryPreviews.kt#fsbs4a")
        if ((i and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-71039956, i, -1, "com.example.ui.previews.business.ComposableSingletons\$CrmEnquiryPreviewsKt.lambda\$-71039956.<anonymous> (CrmEnquiryPreviews.kt:131)")
            }
            // Consent callbacks — no-ops
            val onConfirm: () -> Unit = rememberCallback(composer, 450083150) { {  } }
            // The local onDismissDialog is passed to the dialog's onDismiss parameter, so the
            // mapping depends on the argument names in the call below and not on this local name.
            val onDismissDialog: () -> Unit = rememberCallback(composer, 450084110) { {  } }
            val onRevoke: () -> Unit = rememberCallback(composer, 450085134) { {  } }
            // Confirm, dismiss and revoke all do nothing, so each of the dialog's buttons can be
            // pressed without changing any state.
            BusinessModeConsentDialog(
                activeOrgId = "ORG",
                activeOrgRole = "OWNER",
                onConfirm = onConfirm,
                onDismiss = onDismissDialog,
                onRevoke = onRevoke,
                composer = composer,
                changed = 28086,
                default = 96
            )

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    } as Function2<Composer, Int, Unit>

    // Returns the callback stored in the composer's slot, creating and storing it on first composition.
    private inline fun <T : Any> rememberCallback(composer: Composer, key: Int, factory: () -> T): T {
        // The marker is opened with the caller's key and is always closed by
        // sourceInformationMarkerEnd, because the body has no early return between the two calls.
        sourceInformationMarkerStart(composer, key, "CC(remember):CrmEnquiryPreviews.kt#9igjgp")
        // rememberedValue reads the next slot in the current group by position, which is why each
        // lambda must call rememberCallback in a fixed order.
        var value = composer.rememberedValue()
        // Composer.Empty means the slot has never been written, which happens only on the first
        // composition; after that the stored callback is returned and factory is not run again.
        if (value == Composer.Empty) {
            value = factory()
            // Storing the new value is what lets later compositions get back the same callback
            // instance, so the arguments passed to the child stay equal from one run to the next.
            composer.updateRememberedValue(value)
        }
        // Closing the marker here keeps the source-information groups balanced on both paths,
        // whether the value was just created or read back.
        sourceInformationMarkerEnd(composer)
        // The cast to T cannot be checked at run time for a generic type, so it is correct only
        // because each call site reads back the slot it wrote itself.
        @Suppress("UNCHECKED_CAST")
        return value as T
    }
}
