/*
 * Draws one entry of a horizontal category filter inside a lazy list. It looks up the SmsCategory
 * at the given index, counts how many of the shared threads belong to it, and compares it with the
 * active category held in shared state. In tron mode it emits a clipped radiant plate holding a
 * clickable row with a text label. Otherwise it emits a Material FilterChip whose label comes from
 * CategoryChipLabel. Both branches remember a selection action built from the category and the
 * state holder, so clicks reuse one instance until either changes, while counts are recomputed on
 * every composition of the item.
 */
package com.example.ui.screens;

import androidx.compose.foundation.ClickableKt;
import androidx.compose.foundation.layout.Arrangement;
import androidx.compose.foundation.layout.BoxKt;
import androidx.compose.foundation.layout.BoxScope;
import androidx.compose.foundation.layout.BoxScopeInstance;
import androidx.compose.foundation.layout.PaddingKt;
import androidx.compose.foundation.layout.RowKt;
import androidx.compose.foundation.layout.RowScope;
import androidx.compose.foundation.layout.RowScopeInstance;
import androidx.compose.foundation.lazy.LazyItemScope;
import androidx.compose.material3.ChipKt;
import androidx.compose.material3.FilterChipDefaults;
import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Applier;
import androidx.compose.runtime.ComposablesKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.ComposerKt;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.Updater;
import androidx.compose.runtime.internal.ComposableLambdaKt;
import androidx.compose.ui.Alignment;
import androidx.compose.ui.ComposedModifierKt;
import androidx.compose.ui.Modifier;
import androidx.compose.ui.draw.ClipKt;
import androidx.compose.ui.graphics.Color;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;
import androidx.compose.ui.unit.Dp;

import com.example.data.model.CallerEntity;
import com.example.ui.components.TronCallPanelKt;
import com.example.ui.components.TronCutShape;
import com.example.ui.theme.AppShape;
import com.example.ui.theme.ColorKt;
import com.example.ui.theme.TronType;
import com.example.ui.theme.WhoCallerThemeStyle;

import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function4;
import kotlin.jvm.internal.Intrinsics;

/** Lazy-row item that renders one SMS category filter together with its thread count. */
public final class CategoryItemContent implements Function4<LazyItemScope, Integer, Composer, Integer, Unit> {
    /**
     * Elements are indexed by lazy list position and each is cast to SmsCategory, so any other
     * type fails with ClassCastException when that item is composed.
     */
    private final Object[] items;
    /**
     * The whole list is scanned once for each category item composed (except INBOX), so the work
     * grows with the thread count.
     */
    private final List<GroupedMessageThread> allThreads;
    /**
     * Fixed at construction; when true the plate-and-row branch is drawn, and when false the
     * FilterChip branch is drawn.
     */
    private final boolean tronMode;
    /**
     * Shared holder of the selected category. It is read to decide isActive, handed to the
     * remembered click actions, and used as a remember key, so a different holder instance
     * rebuilds those actions.
     */
    private final MutableState<SmsCategory> activeCategoryDelegate;

    public CategoryItemContent(Object[] items, List<GroupedMessageThread> allThreads, boolean tronMode,
            MutableState<SmsCategory> activeCategoryDelegate) {
        this.items = items;
        this.allThreads = allThreads;
        this.tronMode = tronMode;
        this.activeCategoryDelegate = activeCategoryDelegate;
    }

    /**
     * Generic entry point: it unboxes index and changed, where a null Integer throws
     * NullPointerException, delegates to the int overload, and always returns Unit.
     */
    @Override
    public Unit invoke(LazyItemScope scope, Integer index, Composer composer, Integer changed) {
        invoke(scope, index.intValue(), composer, changed.intValue());
        return Unit.INSTANCE;
    }

    /**
     * Every group, node, marker and trace event opened below is closed in reverse order before
     * returning, and the early skip return happens before any of them is opened.
     */
    public final void invoke(LazyItemScope scope, int index, Composer composer, int changed) {
        ComposerKt.sourceInformation(composer, "C224@10590L22:LazyDsl.kt#428nma");
        // Dirty flags: which of the scope and index arguments changed since the last composition
        int item = changed;
        // Bits already set in changed are trusted. The composer is asked only when the caller left
        // this field undecided, adding 4 if scope differs from the last pass and 2 if it is equal.
        if ((changed & 6) == 0) {
            item = item | (composer.changed(scope) ? 4 : 2);
        }
        // Same rule for index in the next field: 32 when it differs, 16 when it is equal.
        if ((changed & 48) == 0) {
            item = item | (composer.changed(index) ? 32 : 16);
        }
        // Skips only when the masked value is exactly 146. Because this method adds only 2, 4, 16
        // or 32, both arguments must be equal (2 and 16), 128 must come from the caller and 1 must
        // be clear. For example, changed 0 with equal arguments gives 18, and 18 & 147 is 18, so
        // the body runs.
        if ((item & 147) == 146 && composer.getSkipping()) {
            composer.skipToGroupEnd();
            return;
        }
        // Trace events are recorded only while a trace is running; the matching end call is at the
        // bottom.
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventStart(-1043393750, item, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:224)");
        }
        // The index must lie within items, or ArrayIndexOutOfBoundsException is thrown; a null
        // element fails at the switch with NullPointerException.
        SmsCategory category = (SmsCategory) this.items[index];
        // The outer group wraps all of this item's output. Each branch then opens its own inner
        // group with a distinct key, so switching tronMode swaps one subtree for the other instead
        // of reusing its slots.
        composer.startReplaceGroup(-979500442);
        ComposerKt.sourceInformation(composer, "C:MessagesScreen.kt#2thlc2");
        // Number of threads that fall into this category
        int count;
        // INBOX counts every thread without classifying it. The other categories test each thread
        // through SmsClassifier independently, so one thread can count toward several categories.
        // A constant with no case throws NoWhenBranchMatchedException.
        switch (category) {
            case INBOX:
                count = this.allThreads.size();
                break;
            case PERSONAL:
                count = 0;
                for (GroupedMessageThread thread : this.allThreads) {
                    if (SmsClassifier.INSTANCE.isPersonal(thread.getRawAddress())) {
                        count++;
                    }
                }
                break;
            case TRANSACTIONS:
                count = 0;
                for (GroupedMessageThread thread : this.allThreads) {
                    if (SmsClassifier.INSTANCE.isTransaction(thread.getLatestMessage().getBody(), thread.getRawAddress())) {
                        count++;
                    }
                }
                break;
            case OTP:
                count = 0;
                for (GroupedMessageThread thread : this.allThreads) {
                    if (SmsClassifier.INSTANCE.isOtp(thread.getLatestMessage().getBody())) {
                        count++;
                    }
                }
                break;
            case SPAM:
                count = 0;
                for (GroupedMessageThread thread : this.allThreads) {
                    // A thread with no caller entry passes false as the caller spam flag, leaving
                    // the body and address to decide.
                    CallerEntity caller = thread.getCaller();
                    if (SmsClassifier.INSTANCE.isSpam(thread.getLatestMessage().getBody(), thread.getRawAddress(), caller != null && caller.isSpam())) {
                        count++;
                    }
                }
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        // Active when the category obtained from the shared state through MessagesScreen$lambda$10
        // is this same constant; enum identity makes == sufficient.
        boolean isActive = MessagesScreenKt.MessagesScreen$lambda$10(this.activeCategoryDelegate) == category;
        if (this.tronMode) {
            // Tron theme: radiant plate with a clickable label row inside
            composer.startReplaceGroup(-978831990);
            ComposerKt.sourceInformation(composer, "500@24891L702,498@24797L1675");
            // The fill is gold at 0.22 alpha when active and tron surface at 0.7 otherwise. The
            // argument after the plain gold is bright gold when active and gold at 0.45 otherwise.
            // Each copy with mask 14 replaces only alpha. The result is clipped to an 8 dp
            // TronCutShape.
            Modifier plateModifier = ClipKt.clip(TronCallPanelKt.tronRadiantPlate_66kgBYE(Modifier.Companion_2, Dp.constructor_impl(8.0F), isActive ? Color.copy_wmQWz5c$default(ColorKt.getTronGold(), 0.22F, 0.0F, 0.0F, 0.0F, 14, null) : Color.copy_wmQWz5c$default(ColorKt.getTronSurface(), 0.7F, 0.0F, 0.0F, 0.0F, 14, null), ColorKt.getTronGold(), isActive ? ColorKt.getTronGoldBright() : Color.copy_wmQWz5c$default(ColorKt.getTronGold(), 0.45F, 0.0F, 0.0F, 0.0F, 14, null), ColorKt.getTronRed(), false, false, false, composer, 1572918, 192), new TronCutShape(Dp.constructor_impl(8.0F), null));
            ComposerKt.sourceInformationMarkerStart(composer, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo");
            // The box places content at the top start and does not force its minimum constraints
            // onto it, so the row keeps its own size.
            MeasurePolicy boxMeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(Alignment.Companion_2.getTopStart(), false);
            ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh");
            // The position hash and current composition locals are read before the node opens,
            // then stored on it below together with the materialized plate modifier.
            int compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
            CompositionLocalMap currentCompositionLocalMap = composer.getCurrentCompositionLocalMap();
            Modifier boxModifier = ComposedModifierKt.materializeModifier(composer, plateModifier);
            Function0<ComposeUiNode> boxConstructor = ComposeUiNode.Companion_2.getConstructor();
            ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp");
            if (!(composer.getApplier() instanceof Applier)) {
                ComposablesKt.invalidApplier();
            }
            // An existing layout node is reused on recomposition, and a new one is created only
            // while inserting, so the box keeps its node across updates.
            composer.startReusableNode();
            if (composer.getInserting()) {
                composer.createNode(boxConstructor);
            } else {
                composer.useNode();
            }
            Composer boxUpdater = Updater.constructor_impl(composer);
            Updater.set_impl_2(boxUpdater, boxMeasurePolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy());
            Updater.set_impl_2(boxUpdater, currentCompositionLocalMap, ComposeUiNode.Companion_2.getSetResolvedCompositionLocals());
            Function2<ComposeUiNode, Integer, Unit> setCompositeKeyHash = ComposeUiNode.Companion_2.getSetCompositeKeyHash();
            // The key hash is written to the node only on insertion or when it differs from the
            // remembered copy, which avoids an update on every pass.
            if (boxUpdater.getInserting() || !Intrinsics.areEqual(boxUpdater.rememberedValue(), Integer.valueOf(compositeKeyHash))) {
                boxUpdater.updateRememberedValue(Integer.valueOf(compositeKeyHash));
                boxUpdater.apply(Integer.valueOf(compositeKeyHash), setCompositeKeyHash);
            }
            Updater.set_impl_2(boxUpdater, boxModifier, ComposeUiNode.Companion_2.getSetModifier());
            ComposerKt.sourceInformationMarkerStart(composer, -2146769399, "C73@3429L9:Box.kt#2w3rfo");
            BoxScope boxScope = BoxScopeInstance.INSTANCE;
            ComposerKt.sourceInformationMarkerStart(composer, -1711075206, "C516@25832L24,514@25720L722:MessagesScreen.kt#2thlc2");
            ComposerKt.sourceInformationMarkerStart(composer, -609382417, "CC(remember):MessagesScreen.kt#9igjgp");
            // The non-short-circuit | runs both changed calls on every pass, which keeps the
            // composer's slot reads in a fixed order. The action is rebuilt when the holder or the
            // category ordinal differs, or on the first pass when nothing is remembered yet.
            boolean invalid = composer.changed(this.activeCategoryDelegate) | composer.changed(category.ordinal());
            Object remembered = composer.rememberedValue();
            if (invalid || remembered == Composer.Companion_2.getEmpty()) {
                remembered = new SelectCategoryTronAction(category, this.activeCategoryDelegate);
                composer.updateRememberedValue(remembered);
            }
            Function0 onSelect = (Function0) remembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // Clickable is applied before padding, so the 12 dp horizontal and 9 dp vertical
            // padding lie inside the click target; only onClick is supplied, and the other
            // arguments keep their defaults.
            Modifier clickableModifier = PaddingKt.padding_VpY3zN4(ClickableKt.clickable_XHw0xAI$default(Modifier.Companion_2, false, null, null, onSelect, 7, null), Dp.constructor_impl(12.0F), Dp.constructor_impl(9.0F));
            Alignment.Vertical center = Alignment.Companion_2.getCenterVertically();
            ComposerKt.sourceInformationMarkerStart(composer, 693286680, "CC(Row)P(2,1,3)98@4939L58,99@5002L130:Row.kt#2w3rfo");
            // The row lays out its children from the start edge and centers them vertically. Its
            // node is set up the same way as the box above, as the box's only child.
            MeasurePolicy rowMeasurePolicy = RowKt.rowMeasurePolicy(Arrangement.INSTANCE.getStart(), center, composer, 48);
            ComposerKt.sourceInformationMarkerStart(composer, -1323940314, "CC(Layout)P(!1,2)78@3182L23,81@3333L411:Layout.kt#80mrfh");
            int compositeKeyHash2 = ComposablesKt.getCurrentCompositeKeyHash(composer, 0);
            CompositionLocalMap currentCompositionLocalMap2 = composer.getCurrentCompositionLocalMap();
            Modifier rowModifier = ComposedModifierKt.materializeModifier(composer, clickableModifier);
            Function0<ComposeUiNode> rowConstructor = ComposeUiNode.Companion_2.getConstructor();
            ComposerKt.sourceInformationMarkerStart(composer, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp");
            if (!(composer.getApplier() instanceof Applier)) {
                ComposablesKt.invalidApplier();
            }
            composer.startReusableNode();
            if (composer.getInserting()) {
                composer.createNode(rowConstructor);
            } else {
                composer.useNode();
            }
            Composer rowUpdater = Updater.constructor_impl(composer);
            Updater.set_impl_2(rowUpdater, rowMeasurePolicy, ComposeUiNode.Companion_2.getSetMeasurePolicy());
            Updater.set_impl_2(rowUpdater, currentCompositionLocalMap2, ComposeUiNode.Companion_2.getSetResolvedCompositionLocals());
            Function2<ComposeUiNode, Integer, Unit> setCompositeKeyHash2 = ComposeUiNode.Companion_2.getSetCompositeKeyHash();
            if (rowUpdater.getInserting() || !Intrinsics.areEqual(rowUpdater.rememberedValue(), Integer.valueOf(compositeKeyHash2))) {
                rowUpdater.updateRememberedValue(Integer.valueOf(compositeKeyHash2));
                rowUpdater.apply(Integer.valueOf(compositeKeyHash2), setCompositeKeyHash2);
            }
            Updater.set_impl_2(rowUpdater, rowModifier, ComposeUiNode.Companion_2.getSetModifier());
            ComposerKt.sourceInformationMarkerStart(composer, -407918630, "C100@5047L9:Row.kt#2w3rfo");
            RowScope rowScope = RowScopeInstance.INSTANCE;
            ComposerKt.sourceInformationMarkerStart(composer, -778145957, "C522@26264L8,520@26099L309:MessagesScreen.kt#2thlc2");
            // The count is appended only when positive. A count of 3 turns label L into "L (3)",
            // while 0 leaves the bare label, even for INBOX with no threads.
            String label = category.getLabel();
            if (count > 0) {
                label = label + " (" + count + ')';
            }
            String str = label;
            // Bright gold text marks the active category and body text marks the rest; both use
            // the HUD label style from TronType.
            TextKt.Text__4IGK_g(str, null, isActive ? ColorKt.getTronGoldBright() : ColorKt.getTronTextBody(), 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, TronType.INSTANCE.getHudLabel(composer, 6), composer, 0, 0, 65530);
            // Closing runs opposite to opening: text and row markers, the row node, its layout
            // markers, the box content markers, the box node, then the box layout markers and the
            // branch group. These calls must stay in this reverse order.
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            composer.endNode();
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            composer.endNode();
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            ComposerKt.sourceInformationMarkerEnd(composer);
            composer.endReplaceGroup();
        } else {
            // Default theme: Material filter chip
            composer.startReplaceGroup(-976908626);
            ComposerKt.sourceInformation(composer, "530@26643L24,531@26709L393,540@27310L31,541@27412L29,542@27524L31,543@27634L29,539@27219L478,545@27760L28,528@26534L1284");
            // Same remember rule as in the tron branch, but it builds a SelectCategoryAction; the
            // different marker keys keep the two remembered actions apart.
            ComposerKt.sourceInformationMarkerStart(composer, 1631057936, "CC(remember):MessagesScreen.kt#9igjgp");
            boolean invalid = composer.changed(this.activeCategoryDelegate) | composer.changed(category.ordinal());
            Object remembered = composer.rememberedValue();
            if (invalid || remembered == Composer.Companion_2.getEmpty()) {
                remembered = new SelectCategoryAction(category, this.activeCategoryDelegate);
                composer.updateRememberedValue(remembered);
            }
            Function0 onSelect = (Function0) remembered;
            ComposerKt.sourceInformationMarkerEnd(composer);
            // The chip is selected when isActive and calls the remembered action on click. Its
            // label is a composable lambda remembered under a fixed key, so the same instance is
            // reused while CategoryChipLabel gets the current count, category and isActive.
            // Container and content colors come from WhoCallerThemeStyle for isActive and are each
            // passed twice, and the border also follows isActive.
            ChipKt.FilterChip(isActive, onSelect, (Function2) ComposableLambdaKt.rememberComposableLambda(599314849, true, new CategoryChipLabel(count, category, isActive), composer, 54), null, false, null, null, AppShape.INSTANCE.getChip(), FilterChipDefaults.INSTANCE.filterChipColors_XqyqHi0(WhoCallerThemeStyle.INSTANCE.filterChipContainer_XeAY9LY(isActive, composer, 48), WhoCallerThemeStyle.INSTANCE.filterChipContent_XeAY9LY(isActive, composer, 48), 0L, 0L, 0L, 0L, 0L, WhoCallerThemeStyle.INSTANCE.filterChipContainer_XeAY9LY(isActive, composer, 48), 0L, WhoCallerThemeStyle.INSTANCE.filterChipContent_XeAY9LY(isActive, composer, 48), 0L, 0L, composer, 0, 384, 3452), null, WhoCallerThemeStyle.INSTANCE.filterChipBorder(isActive, composer, 48), null, composer, 384, 0, 2680);
            composer.endReplaceGroup();
        }
        // Closes the outer item group after whichever branch group closed, then ends the trace if
        // one is running.
        composer.endReplaceGroup();
        if (ComposerKt.isTraceInProgress()) {
            ComposerKt.traceEventEnd();
        }
    }
}
