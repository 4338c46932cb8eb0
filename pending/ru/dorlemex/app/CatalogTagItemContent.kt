/*
 * Renders one tag chip of a lazy list as a pill-shaped row with an optional icon and the tag name.
 * The chip is filled with the tag's tint when selected and outlined otherwise. Tapping it calls
 * CatalogTagActions.onToggle against the shared selectedTagIds state. The row is built by hand as
 * a reusable layout node: an Updater sets the measure policy, composition locals, key hash and
 * modifier on the node, then the children are emitted before endNode. Every group, marker and node
 * start must be matched by its end in reverse order, or the composer's slot structure breaks.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Captures the tag list, the color palette and the mutable set of selected tag ids that all chips
 * share.
 */
class CatalogTagItemContent(
    private val items: List<MenuTagDto>,
    private val palette: PapaPizzaColors,
    private val selectedTagIds: MutableState<Set<String>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left the scope bits unset, the composer checks scope itself and records 4
        // when it changed, otherwise 2; the index gets 0x20 or 16 below.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 16)
        }
        // When shouldExecute returns false, the chip is left as stored and control goes to
        // skipToGroupEnd.
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The index must be within items, otherwise the list access throws.
            val tag = items[index]
            composer.startReplaceGroup(263949843)
            sourceInformation(composer, "CN(tag)*409@18449L277,403@18041L1695:Catalog.kt#dbka")
            // Reading the state value during composition makes this chip recompose whenever the
            // selected set is replaced.
            val selected = selectedTagIds.value.contains(tag.id)
            // The tint always colors the border, and it fills the background only when the tag is
            // selected.
            val tint = tag.displayColor(palette.tomato)
            // clip comes before background so the fill follows the circle shape; the 1.5dp border
            // uses the same shape.
            val modifier = Modifier
                .height(34.dp)
                .clip(CircleShape)
                .background(if (selected) tint else palette.card)
                .border(1.5.dp, tint, CircleShape)
            sourceInformationMarkerStart(
                composer,
                1116909332,
                "CC(remember):Catalog.kt#9igjgp"
            )
            // selected is captured by value, so the lambda must be rebuilt when selection flips,
            // or a tap would act on the old flag.
            val toggleInvalid = composer.changed(selectedTagIds) or
                    composer.changed(selected) or
                    composer.changed(tag)
            var rememberedToggle = composer.rememberedValue()
            if (toggleInvalid || rememberedToggle === Composer.Empty) {
                rememberedToggle = { CatalogTagActions.onToggle(selected, tag, selectedTagIds) }
                composer.updateRememberedValue(rememberedToggle)
            }
            val onToggle = rememberedToggle as () -> Unit
            sourceInformationMarkerEnd(composer)
            // clickable comes before the padding, so the 12dp side padding is part of the tap
            // area.
            val clickableModifier = modifier
                .clickable(onClick = onToggle)
                .padding(horizontal = 12.dp)
            // Children are centered vertically with 5dp between icon and text.
            val alignedAxis = Alignment.CenterVertically
            val horizontalArrangement = Arrangement.spacedBy(5.dp)
            sourceInformationMarkerStart(
                composer,
                844473419,
                "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo"
            )
            // Measure policy for a horizontal row with the arrangement and alignment given above.
            val rowMeasurePolicy =
                rowMeasurePolicy(horizontalArrangement, alignedAxis, composer, 0x36)
            sourceInformationMarkerStart(
                composer,
                -1159599143,
                "CC(Layout)P(!1,2)81@3355L27,84@3521L416:Layout.kt#80mrfh"
            )
            // The composer's Long key hash is folded to an Int for the node.
            val hashCode =
                java.lang.Long.hashCode(composer.compositeKeyHashCode)
            val currentCompositionLocalMap = composer.currentCompositionLocalMap
            // Resolves the modifier chain against the current composition before it is set on the
            // node.
            val materializeModifier = composer.materializeModifier(clickableModifier)
            val constructor = ComposeUiNode.Constructor
            sourceInformationMarkerStart(
                composer,
                -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)399@15590L9:Composables.kt#9igjgp"
            )
            if (composer.applier !is Applier<*>) {
                invalidApplier()
            }
            // A new ComposeUiNode is created only while inserting; otherwise the existing node is
            // reused in place.
            composer.startReusableNode()
            if (composer.inserting) {
                composer.createNode { constructor.invoke() }
            } else {
                composer.useNode()
            }
            // Updater.set applies a value only on insertion or when it differs from the last one;
            // init applies only on insertion.
            val updater = Updater<ComposeUiNode>(composer)
            updater.set(
                rowMeasurePolicy,
                ComposeUiNode.SetMeasurePolicy
            )
            updater.set(
                currentCompositionLocalMap,
                ComposeUiNode.SetResolvedCompositionLocals
            )
            updater.init(
                hashCode,
                ComposeUiNode.SetCompositeKeyHash
            )
            // reconcile runs its block on every composition, not only on insertion.
            updater.reconcile(ComposeUiNode.ApplyOnDeactivatedNodeAssertion)
            updater.set(
                materializeModifier,
                ComposeUiNode.SetModifier
            )
            sourceInformationMarkerStart(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance
            sourceInformationMarkerStart(
                composer,
                -497984977,
                "C425@19433L269:Catalog.kt#dbka"
            )
            // The two branches use different group keys, so switching between icon and no icon
            // replaces the group instead of matching the wrong slots; the empty group still keeps
            // the structure stable.
            val symbol = tag.appSymbol()
            if (symbol == null) {
                composer.startReplaceGroup(-497978128)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-497978127)
                sourceInformation(composer, "*419@19115L243")
                // A 13dp icon, white on a filled chip and tinted otherwise, matching the text
                // color.
                AppIcon(
                    symbol,
                    if (selected) Color.White else tint,
                    13.dp,
                    null,
                    composer,
                    0x180,
                    8
                )
                composer.endReplaceGroup()
            }
            // 13-point semibold text; white is used when the chip is filled with the tint, so the
            // text stays readable.
            val style = MobileTypo.display(13, FontWeight.SemiBold)
            Text(
                tag.name,
                null,
                if (selected) Color.White else tint,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                style,
                composer,
                0,
                0,
                131066
            )
            // These ends close, in order, the Catalog content marker, the row content marker, the
            // node, the ReusableComposeNode marker, the Layout marker and the Row marker.
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endNode()
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerEnd(composer)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Skips the chip's stored content when nothing relevant changed.
        composer.skipToGroupEnd()
    }
}
