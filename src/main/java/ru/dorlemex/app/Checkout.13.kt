/*
 * Builds the checkout's payment choice and its free-text comment. Two side-by-side tiles show
 * which method is selected by comparing the stored value with "CARD" or "CASH", and clicking one
 * writes that value and reports it to the client. Both sections read and write the same
 * MutableState<String>, only through the shared accessor helpers.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// This file shows part 14 of 18 of the Checkout.kt top-level functions. It builds the payment
// method row with its card and cash tiles, and the comment text field below them.
// Members used here, declared in other parts:
//   private fun paymentMethodOf(state: MutableState<String>): String
//   private fun noteOf(state: MutableState<String>): String
//   private fun setPaymentMethod(state: MutableState<String>, s: String)
//   private fun setNote(state: MutableState<String>, s: String)
//   private fun PaymentTile(title: String, symbol: AppSymbol, selected: Boolean, onClick: () -> Unit, modifier: Modifier)

@Composable
private fun ColumnScope.PaymentMethodsSection(client: Client, state: MutableState<String>) {
    // Selecting a tile stores the method locally and remembers it on the client.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // remember keyed on client keeps one lambda across recompositions and rebuilds it only
        // when the client instance changes. Clicking writes the local state first, then records
        // the choice on the client.
        val onPickCard: () -> Unit = remember(client) {
            { setPaymentMethod(state, "CARD"); client.updateLastPaymentMethod("CARD") }
        }
        // weight(1f) on both tiles splits the row evenly after the 10 dp gap. If the stored method
        // is neither string, no tile shows as selected.
        PaymentTile(
            title = "Картой",
            symbol = AppSymbol.CARD,
            selected = paymentMethodOf(state) == "CARD",
            onClick = onPickCard,
            modifier = Modifier.weight(1f)
        )
        // Mirrors the card handler, with "CASH" written to both places.
        val onPickCash: () -> Unit = remember(client) {
            { setPaymentMethod(state, "CASH"); client.updateLastPaymentMethod("CASH") }
        }
        PaymentTile(
            title = "Наличными",
            symbol = AppSymbol.CASH,
            selected = paymentMethodOf(state) == "CASH",
            onClick = onPickCash,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun ColumnScope.NoteSection(state: MutableState<String>) {
    val onNoteChange: (String) -> Unit = remember { { newValue -> setNote(state, newValue) } }
    // The field is multi-line with at least four lines. Each edit goes through setNote, and the
    // shown text is read back via noteOf on the next recomposition.
    MobileTextField(
        value = noteOf(state),
        onValueChange = onNoteChange,
        placeholder = "Например: без лука, сдача с 2000 ₽",
        singleLine = false,
        minLines = 4
    )
}
