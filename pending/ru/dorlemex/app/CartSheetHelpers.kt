/*
 * Small helpers that the checkout cart sheet calls to change Compose state and to forward cart
 * actions to Client. Promo handling keeps three things in step: the active code state, the input
 * box state and the cached "promo" entry. Applying a code sets the active code and the cache.
 * Clearing sets the active code to null, empties the box and removes the cache key. The counter
 * helpers add one to an int state after advent or promo actions.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.font.FontWeight

// Helpers for the checkout cart sheet: cart line actions, the upsell row,
// and the promo-code and counter callbacks.

private fun removeUnavailableCartLines(client: Client) {
    client.removeUnavailableCartLines()
}

@Composable
private fun RowScope.unavailableLinesLabel(colors: PapaPizzaColors) {
    Text("Убрать недоступные", color = colors.danger, style = MobileTypo.display(13, FontWeight.Bold))
}

private fun setCartLineQuantity(client: Client, line: CartLine, quantity: Int) {
    client.quantity(line, quantity)
}

private fun setCartFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun LazyListScope.upsellItems(
    suggestions: List<UpsellSuggestionDto>,
    client: Client,
    colors: PapaPizzaColors,
    context: Context,
    formatMoney: Boolean
) {
    // Rows are keyed by menuItemId so that each row keeps its state when the list changes. Two
    // suggestions with the same id would give duplicate keys, which lazy lists reject at runtime.
    items(
        items = suggestions,
        key = ::upsellKey,
        itemContent = upsellItemContent(suggestions, client, colors, context, formatMoney)
    )
}

private fun upsellKey(suggestion: UpsellSuggestionDto): Any {
    return suggestion.menuItemId
}

private fun readDragOffset(state: MutableState<Offset>): Offset {
    return state.value
}

private fun writeDragOffset(state: MutableState<Offset>, value: Offset) {
    state.value = value
}

private fun bumpCounterAfterAdvent(state: MutableIntState) {
    state.intValue = state.intValue + 1
}

private fun clearAdventCouponAction(client: Client) {
    client.clearAdventCoupon()
}

private fun clearPromo(client: Client, advent: MutableState<String?>, box: MutableState<String>) {
    advent.value = null
    box.value = ""
    client.cache.edit().remove("promo").apply()
}

private fun toggleCartSheetFlag(state: MutableState<Boolean>) {
    state.value = !state.value
}

private fun uppercasePromoInput(box: MutableState<String>, value: String) {
    // Locale.ROOT makes uppercasing the same on every device locale, so "promo" always becomes
    // "PROMO", even where a locale maps i to a dotted capital.
    box.value = value.uppercase(java.util.Locale.ROOT)
}

// Applies the typed code and remembers it in the cache.
private fun applyPromoCode(client: Client, box: MutableState<String>, advent: MutableState<String?>) {
    // Trimming comes before the empty check, so an input of only spaces changes nothing. An input
    // of " abc " is stored as "ABC".
    val code = box.value.trim().uppercase(java.util.Locale.ROOT)
    if (code.isNotEmpty()) {
        advent.value = code
        client.cache.edit().putString("promo", code).apply()
    }
}

private fun bumpCounterAfterPromo(state: MutableIntState) {
    state.intValue = state.intValue + 1
}

/**
 * Performs the same three resets as clearPromo, in the same order.
 */
private fun clearPromoRetry(client: Client, advent: MutableState<String?>, box: MutableState<String>) {
    advent.value = null
    box.value = ""
    client.cache.edit().remove("promo").apply()
}
