/*
 * Renders one product row of a lazy catalog list. It takes the MenuItemDto at the given index,
 * asks the client for that item's quantity and passes both to MobileProductRow with three
 * callbacks. Each callback is kept in the composer's remembered slots and rebuilt only when a
 * value it captures reports a change, so recompositions reuse the same lambda. The callbacks
 * forward to CatalogProductActions and share the activePromoForProduct and selectedProduct state.
 * The remember blocks must run in the same order on every pass, because rememberedValue reads
 * slots by position.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.unit.dp

/**
 * Holds the values the row callbacks capture; the lazy list calls it with the item scope, the
 * index, the composer and the caller's change flags.
 */
class CatalogMenuItemContent(
    private val items: List<MenuItemDto>,
    private val client: Client,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val rootViewport: Long,
    private val reduceMotion: Boolean,
    private val activePromoForProduct: MutableState<*>,
    private val selectedProduct: MutableState<*>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // If the caller left the scope bits (mask 6) unset, the composer checks scope itself and
        // dirty gets 4 when it changed, otherwise 2.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        // The index gets the same treatment under mask 0x30: 0x20 when it changed, 16 when not.
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 0x20 else 16)
        }
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // The index must lie inside items, otherwise the list access throws.
            val item = items[index]
            composer.startReplaceGroup(842852620)
            sourceInformation(composer, "CN(item)*608@29363L159,612@29569L42,613@29654L875,605@29186L1455:Catalog.kt#dbka")
            // The quantity is read again each time the block runs and is not remembered, so the
            // row always gets the client's current count.
            val quantityOfItem = client.quantityOfItem(item.id)
            sourceInformationMarkerStart(
                composer,
                997024487,
                "CC(remember):Catalog.kt#9igjgp"
            )
            // Only a new item instance rebuilds onOpen; Composer.Empty marks an empty slot on
            // first composition.
            val openInvalid = composer.changedInstance(item)
            var rememberedOpen = composer.rememberedValue()
            if (openInvalid || rememberedOpen === Composer.Empty) {
                rememberedOpen = {
                    CatalogProductActions.onOpen(
                        item,
                        activePromoForProduct,
                        selectedProduct
                    )
                }
                composer.updateRememberedValue(rememberedOpen)
            }
            val onOpen = rememberedOpen as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                997030962,
                "CC(remember):Catalog.kt#9igjgp"
            )
            // Non-short-circuit `or` makes every changed call run, since each one stores its value
            // in a slot and skipping one would shift the later slots.
            val addInvalid = composer.changedInstance(haptic) or
                    composer.changedInstance(context) or
                    composer.changed(rootViewport) or
                    composer.changed(reduceMotion) or
                    composer.changedInstance(client) or
                    composer.changedInstance(item)
            var rememberedAdd = composer.rememberedValue()
            if (addInvalid || rememberedAdd === Composer.Empty) {
                rememberedAdd = { promo: Promo? ->
                    CatalogProductActions.onAddTag(
                        item,
                        haptic,
                        context,
                        rootViewport,
                        reduceMotion,
                        client,
                        activePromoForProduct,
                        selectedProduct,
                        promo
                    )
                }
                composer.updateRememberedValue(rememberedAdd)
            }
            val onAdd = rememberedAdd as (Promo?) -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                997034515,
                "CC(remember):Catalog.kt#9igjgp"
            )
            // Same six inputs as onAdd, but this lambda gets the product and promo on each call
            // instead of capturing them.
            val addLineInvalid = composer.changedInstance(client) or
                    composer.changedInstance(item) or
                    composer.changedInstance(context) or
                    composer.changed(rootViewport) or
                    composer.changed(reduceMotion) or
                    composer.changedInstance(haptic)
            var rememberedAddLine = composer.rememberedValue()
            if (addLineInvalid || rememberedAddLine === Composer.Empty) {
                rememberedAddLine = { product: ProductDto, promo: Promo? ->
                    CatalogProductActions.onAddLine(
                        client,
                        item,
                        context,
                        rootViewport,
                        reduceMotion,
                        haptic,
                        product,
                        promo
                    )
                }
                composer.updateRememberedValue(rememberedAddLine)
            }
            val onAddLine = rememberedAddLine as (ProductDto, Promo?) -> Unit
            sourceInformationMarkerEnd(composer)
            // The row gets 16dp of horizontal padding; the composer and the fixed flag ints are
            // passed through unchanged.
            MobileProductRow(
                item,
                quantityOfItem,
                onOpen,
                onAdd,
                onAddLine,
                Modifier.padding(horizontal = 16.dp),
                composer,
                0x30000,
                0
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
            return
        }
        // Nothing relevant changed, so the stored content of this item is kept as it is.
        composer.skipToGroupEnd()
    }
}
