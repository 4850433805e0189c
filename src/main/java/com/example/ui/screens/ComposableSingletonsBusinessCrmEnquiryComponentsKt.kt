/*
 * Holds prebuilt Compose content lambdas for the enquiry list, the enquiry form, the pipeline
 * stage headers and the vendor network screens: icons, field labels, placeholders, button bodies
 * and headers. Each one is a val on a singleton object, so it is created once and every caller
 * gets the same instance rather than a new lambda on each recomposition. None of them captures
 * outside state. Each reads only fixed strings, AppTokens values and MaterialTheme when it is
 * composed, so no call order is needed. The receiver type shows where each lambda fits: plain
 * lambdas go in icon and label slots, RowScope lambdas lay out their children in the caller's
 * horizontal row, and LazyItemScope lambdas are lazy list items.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContactPhone
import androidx.compose.material.icons.filled.DeleteOutline
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.components.TronIcon
import com.example.ui.theme.AppShape
import com.example.ui.theme.AppTokens
import com.example.ui.theme.DangerLight
import com.example.ui.theme.fluid
import com.example.ui.theme.GreenLight
import com.example.ui.theme.IndigoLight

/**
 * Shared, argument-free composable lambdas used by the business CRM enquiry and vendor screens.
 */
object ComposableSingletonsBusinessCrmEnquiryComponentsKt {

    /**
     * Draws a 16dp close glyph tinted onSurfaceVariant. The tint is read from MaterialTheme each
     * time the lambda composes, so it follows colour scheme changes without this lambda being
     * rebuilt.
     */
    internal val smallCloseIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.Close,
            "Close",
            Modifier.size(16.dp),
            MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

    /**
     * Builds the fixed-role notice strip. spacedBy(8.dp) adds space only between children, so an
     * icon and one text get a single 8dp gap, and the 10dp/8dp padding wraps the whole row.
     */
    internal val oneTimeRoleChoiceNote: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The icon is the first child, so it sits left of the message. CenterVertically aligns
            // it with the middle of the text block even when the message wraps onto several lines.
            TronIcon(
                Icons.Default.Lock,
                "One-Time Choice",
                Modifier.size(16.dp),
                MaterialTheme.colorScheme.primary
            )
            // Sets no maxLines, unlike the search hints, so the whole warning wraps instead of
            // being cut off with an ellipsis.
            Text(
                "One-time setup per mobile number. Role cannot be changed once selected.",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 10.5.sp,
                fontWeight = FontWeight.Medium
            )
        }
    }

    /**
     * Shows the enquiry search hint. maxLines = 1 with Ellipsis keeps a long hint on one line that
     * ends in an ellipsis rather than growing taller.
     */
    internal val enquirySearchPlaceholder: @Composable () -> Unit = {
        Text(
            "Search enquiries by title, requirement, customer or number...",
            fontSize = AppTokens.Type.labelLg,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Sizes the glyph from AppTokens.Icon.md instead of a fixed dp value, so changing that token
     * resizes every icon that uses it.
     */
    internal val enquirySearchIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.Search,
            "Search Enquiries",
            Modifier.size(AppTokens.Icon.md),
            MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Passes no tint, so the clear glyph takes whatever colour TronIcon uses when none is given,
     * not the primary tint of the search glyph.
     */
    internal val clearEnquirySearchIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Close, "Clear search", Modifier.size(AppTokens.Icon.sm))
    }

    /**
     * Draws text only, with no icon. The leading plus is part of the string, and the RowScope
     * receiver places it in the caller's row.
     */
    internal val createFirstEnquiryText: @Composable RowScope.() -> Unit = {
        Text(
            "+ Create First Enquiry",
            fontSize = AppTokens.Type.labelMd,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Tints the delete action with DangerLight to set it apart from the primary-tinted icons. It
     * is its own instance, separate from the vendor delete icon further down.
     */
    internal val deleteEnquiryIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.DeleteOutline,
            "Delete enquiry",
            Modifier.size(AppTokens.Icon.sm),
            DangerLight
        )
    }

    /**
     * Lays out an icon, a token-sized gap, then the label in the caller's row. The label stays on
     * one line and ends in an ellipsis if the button is too narrow.
     */
    internal val enquiryWhatsAppButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.AutoMirrored.Filled.Chat, "WhatsApp", Modifier.size(13.dp), Color.White)
        Spacer(Modifier.width(AppTokens.Button.iconGap))
        Text(
            "WhatsApp",
            color = Color.White,
            fontSize = AppTokens.Button.labelCompact,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Uses the same layout as the WhatsApp body but sets no colours. Text therefore falls back to
     * the local content colour supplied by its container.
     */
    internal val enquiryCallButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Call, "Call", Modifier.size(13.dp))
        Spacer(Modifier.width(AppTokens.Button.iconGap))
        Text(
            "Call",
            fontSize = AppTokens.Button.labelCompact,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Uses the same 13dp icon, iconGap spacer and labelCompact text as the WhatsApp and Call
     * bodies above, so the three actions have matching content sizes.
     */
    internal val convertToLeadButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Star, "Convert to Lead", Modifier.size(13.dp), Color.White)
        Spacer(Modifier.width(AppTokens.Button.iconGap))
        Text(
            "+ Convert to Lead",
            color = Color.White,
            fontSize = AppTokens.Button.labelCompact,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Draws an 18dp close glyph with no tint, so its colour comes from TronIcon's default.
     */
    internal val enquiryFormCloseIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Close, "Close", Modifier.size(18.dp))
    }

    /**
     * Sizes this label through fluid(11.5.sp), like the other enquiry form labels. The asterisk in
     * the string is the only required-field marker drawn here.
     */
    internal val enquiryTitleLabel: @Composable () -> Unit = {
        Text("Enquiry Title *", fontSize = fluid(11.5.sp))
    }

    /**
     * Sets no fontSize, so the placeholder uses the local text style from its container.
     */
    internal val enquiryTitlePlaceholder: @Composable () -> Unit = {
        Text("e.g. Office Renovation")
    }

    /**
     * Labels the budget field at the same fluid(11.5.sp) size as the title label.
     */
    internal val budgetLabel: @Composable () -> Unit = {
        Text("Budget (\u20b9)", fontSize = fluid(11.5.sp))
    }

    internal val budgetPlaceholder: @Composable () -> Unit = {
        Text("Amount")
    }

    /**
     * Labels the notes field. The longer placeholder below it suggests free-form text.
     */
    internal val requirementLabel: @Composable () -> Unit = {
        Text("Customer Requirement / Notes", fontSize = fluid(11.5.sp))
    }

    internal val requirementPlaceholder: @Composable () -> Unit = {
        Text("Scope, specific requirements or details discussed...")
    }

    /**
     * Marks Phone with an asterisk. The Name and Company labels below it have none.
     */
    internal val enquiryPhoneLabel: @Composable () -> Unit = {
        Text("Phone *", fontSize = fluid(11.5.sp))
    }

    internal val enquiryNameLabel: @Composable () -> Unit = {
        Text("Name", fontSize = fluid(11.5.sp))
    }

    internal val enquiryCompanyLabel: @Composable () -> Unit = {
        Text("Company", fontSize = fluid(11.5.sp))
    }

    /**
     * Body of the enquiry form's Cancel button. This object holds four identical Cancel lambdas,
     * each its own instance, so editing one changes only that screen's button.
     */
    internal val cancelEnquiryText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Sets the save label in bold, unlike the plain Cancel text above it.
     */
    internal val saveEnquiryText: @Composable RowScope.() -> Unit = {
        Text("Save Enquiry", fontWeight = FontWeight.Bold)
    }

    /**
     * Passes tint by name and gives no modifier, so the glyph keeps TronIcon's default size while
     * taking the onSurface colour.
     */
    internal val customerEnquiriesCloseIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Close, "Close", tint = MaterialTheme.colorScheme.onSurface)
    }

    /**
     * Variant of the WhatsApp body that passes null where the 13dp version passes a label string,
     * and uses a 14dp icon.
     */
    internal val customerWhatsAppButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.AutoMirrored.Filled.Chat, null, Modifier.size(14.dp), Color.White)
        Spacer(Modifier.width(AppTokens.Button.iconGap))
        Text(
            "WhatsApp",
            color = Color.White,
            fontSize = AppTokens.Button.labelCompact,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Call body in the same 14dp, null-label style as the WhatsApp body above.
     */
    internal val customerCallButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Call, null, Modifier.size(14.dp))
        Spacer(Modifier.width(AppTokens.Button.iconGap))
        Text(
            "Call",
            fontSize = AppTokens.Button.labelCompact,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Draws the add glyph beside a label that also begins with a plus, both in white.
     */
    internal val newEnquiryButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Add, null, Modifier.size(14.dp), Color.White)
        Spacer(Modifier.width(AppTokens.Button.iconGap))
        Text(
            "+ New Enquiry",
            color = Color.White,
            fontSize = AppTokens.Button.labelCompact,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Content of the empty-state panel below, padded 12dp from the panel edges and toned down with
     * the outline colour. The message names '+ New Enquiry', so renaming that button means
     * updating this string too.
     */
    internal val noEnquiriesText: @Composable () -> Unit = {
        Text(
            "No distinct enquiries logged yet. Tap '+ New Enquiry' above to record this customer's requirement.",
            modifier = Modifier.padding(12.dp),
            color = MaterialTheme.colorScheme.outline,
            fontSize = fluid(11.5.sp)
        )
    }

    // Empty-state panel shown when no enquiries exist
    internal val noEnquiriesPanel: @Composable LazyItemScope.() -> Unit = {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = enquiryPanelShape(AppShape.innerPanel, 12.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.25f),
            content = noEnquiriesText
        )
    }

    /**
     * Stage headers are numbered 2 through 6, and each takes a title, a subtitle, an icon and an
     * accent colour. The numbers are written in by hand, so adding a stage means renumbering the
     * later headers.
     */
    internal val activeWorkLeadStageHeader: @Composable LazyItemScope.() -> Unit = {
        PipelineStageHeader(
            2,
            "Active Work Lead",
            "Qualification, sales stage, and monetary deal opportunity",
            Icons.Default.Star,
            Color(0xFFEA580C)
        )
    }

    /**
     * Stage 3 passes its accent as a Color literal, so theme changes do not reach it.
     */
    internal val quotationsSentStageHeader: @Composable LazyItemScope.() -> Unit = {
        PipelineStageHeader(
            3,
            "Quotations Sent",
            "Formal pricing estimates and commercial proposals",
            Icons.Default.Description,
            Color(0xFF8B5CF6)
        )
    }

    /**
     * Stage 4 uses the named GreenLight constant from the theme package instead of a literal.
     */
    internal val dealClosedStageHeader: @Composable LazyItemScope.() -> Unit = {
        PipelineStageHeader(
            4,
            "Deal Closed & Scope",
            "Final agreed contract, deposit token, and deliverables",
            Icons.Default.CheckCircle,
            GreenLight
        )
    }

    /**
     * Stage 5 also uses a fixed Color literal, so it keeps its colour whatever scheme is active.
     */
    internal val deliveryHandoverStageHeader: @Composable LazyItemScope.() -> Unit = {
        PipelineStageHeader(
            5,
            "Delivery & Handover",
            "Dispatch docket tracking, milestone sign-off & warranty",
            Icons.Default.LocalShipping,
            Color(0xFF0284C7)
        )
    }

    /**
     * Stage 6 takes IndigoLight from the theme package, as stage 4 does with GreenLight.
     */
    internal val amcRetainerStageHeader: @Composable LazyItemScope.() -> Unit = {
        PipelineStageHeader(
            6,
            "AMC / Retainer Contract",
            "Annual maintenance, SLA terms & contract renewals",
            Icons.Default.VerifiedUser,
            IndigoLight
        )
    }

    /**
     * Shows the vendor search hint with the same one-line ellipsis handling as the enquiry hint.
     */
    internal val networkSearchPlaceholder: @Composable () -> Unit = {
        Text(
            "Search vendors, suppliers, business friends, products...",
            fontSize = AppTokens.Type.labelLg,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Uses the same size token and tint as the enquiry search glyph, but with its own label.
     */
    internal val networkSearchIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.Search,
            "Search Network",
            Modifier.size(AppTokens.Icon.md),
            MaterialTheme.colorScheme.primary
        )
    }

    /**
     * Matches the enquiry clear glyph exactly, but is a separate instance.
     */
    internal val clearNetworkSearchIcon: @Composable () -> Unit = {
        TronIcon(Icons.Default.Close, "Clear search", Modifier.size(AppTokens.Icon.sm))
    }

    /**
     * Uses a fixed 4.dp spacer instead of AppTokens.Button.iconGap, so changing that token does
     * not move the icons in the vendor buttons.
     */
    internal val addVendorButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.PersonAdd, "Add Contact", Modifier.size(15.dp))
        Spacer(Modifier.width(4.dp))
        Text(
            "Add Vendor / Friend",
            fontSize = fluid(11.5.sp),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Uses the same 15dp icon and 4dp gap as the add body above, with the icon and text in white.
     */
    internal val importToNetworkButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.ContactPhone, "Import from Phonebook", Modifier.size(15.dp), Color.White)
        Spacer(Modifier.width(4.dp))
        Text(
            "Import to Network",
            color = Color.White,
            fontSize = fluid(11.5.sp),
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Draws text only, at the labelMd size, with no icon.
     */
    internal val importContactsToNetworkTitle: @Composable RowScope.() -> Unit = {
        Text(
            "Import Contacts to Network",
            fontSize = AppTokens.Type.labelMd,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * Tints Edit with primary, while the delete icon below uses DangerLight, so the two row
     * actions differ in colour.
     */
    internal val editNetworkContactIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.Edit,
            "Edit",
            Modifier.size(AppTokens.Icon.sm),
            MaterialTheme.colorScheme.primary
        )
    }

    internal val deleteNetworkContactIcon: @Composable () -> Unit = {
        TronIcon(
            Icons.Default.DeleteOutline,
            "Delete",
            Modifier.size(AppTokens.Icon.sm),
            DangerLight
        )
    }

    /**
     * Vendor WhatsApp body, with the same 13dp labelled layout as the one on the enquiry card.
     */
    internal val networkWhatsAppButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.AutoMirrored.Filled.Chat, "WhatsApp", Modifier.size(13.dp), Color.White)
        Spacer(Modifier.width(AppTokens.Button.iconGap))
        Text(
            "WhatsApp",
            color = Color.White,
            fontSize = AppTokens.Button.labelCompact,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Vendor Call body, which sets no colour so it takes the container's content colour.
     */
    internal val networkCallButtonContent: @Composable RowScope.() -> Unit = {
        TronIcon(Icons.Default.Call, "Call", Modifier.size(13.dp))
        Spacer(Modifier.width(AppTokens.Button.iconGap))
        Text(
            "Call",
            fontSize = AppTokens.Button.labelCompact,
            fontWeight = FontWeight.Bold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    /**
     * Labels for the add-contact form. The asterisks mark name and phone as the required pair.
     */
    internal val addContactNameLabel: @Composable () -> Unit = {
        Text("Contact Name *")
    }

    internal val addPhoneNumberLabel: @Composable () -> Unit = {
        Text("Phone Number *")
    }

    internal val addCompanyLabel: @Composable () -> Unit = {
        Text("Company / Business Name")
    }

    internal val addServiceLabel: @Composable () -> Unit = {
        Text("Service or Product Provided")
    }

    /**
     * Example placeholder for the service or product field.
     */
    internal val addServicePlaceholder: @Composable () -> Unit = {
        Text("e.g. Raw Material, Printing, Legal")
    }

    internal val addNotesLabel: @Composable () -> Unit = {
        Text("Notes / Relationship")
    }

    internal val cancelAddContactText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Sets the save label in bold, apart from the plain Cancel above it.
     */
    internal val saveToNetworkText: @Composable RowScope.() -> Unit = {
        Text("Save to Network", fontWeight = FontWeight.Bold)
    }

    /**
     * Sets no maxLines, unlike the network search hint, so a narrow field can wrap this phonebook
     * hint.
     */
    internal val phonebookSearchPlaceholder: @Composable () -> Unit = {
        Text("Search phonebook contacts...", fontSize = AppTokens.Type.labelMd)
    }

    internal val cancelPhonebookImportText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * The edit-contact labels repeat the add form's wording as separate lambdas, so change both
     * sets together to keep the two forms the same.
     */
    internal val editContactNameLabel: @Composable () -> Unit = {
        Text("Contact Name *")
    }

    internal val editPhoneNumberLabel: @Composable () -> Unit = {
        Text("Phone Number *")
    }

    internal val editCompanyLabel: @Composable () -> Unit = {
        Text("Company / Business Name")
    }

    internal val editServiceLabel: @Composable () -> Unit = {
        Text("Service or Product Provided")
    }

    internal val editServicePlaceholder: @Composable () -> Unit = {
        Text("e.g. Raw Material, Printing, Legal")
    }

    internal val editNotesLabel: @Composable () -> Unit = {
        Text("Notes / Relationship")
    }

    internal val cancelEditContactText: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }

    /**
     * Sets the edit form's confirm label in bold, matching the weight of the add form's save
     * label.
     */
    internal val updateContactText: @Composable RowScope.() -> Unit = {
        Text("Update Contact", fontWeight = FontWeight.Bold)
    }
}

/**
 * The header over one pipeline stage: the stage number in an accent-tinted badge, the stage icon,
 * and the title above its subtitle.
 */
@Composable
private fun PipelineStageHeader(
    stageNumber: Int,
    title: String,
    subtitle: String,
    icon: ImageVector,
    accent: Color,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Surface(shape = AppShape.chip, color = accent.copy(alpha = 0.15f)) {
            Text(
                "$stageNumber",
                modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                color = accent,
                fontWeight = FontWeight.Bold,
                fontSize = AppTokens.Type.labelLg
            )
        }
        TronIcon(icon, null, Modifier.size(AppTokens.Icon.md), accent)
        Column(modifier = Modifier.weight(1f)) {
            Text(title, fontWeight = FontWeight.Bold, color = accent, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                subtitle,
                fontSize = AppTokens.Type.labelSm,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
