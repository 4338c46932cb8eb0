/*
 * Two stateless Compose sections for a checkout column: one for delivery time, one for contact
 * details. They draw only the values passed in and report every edit through callbacks, so the
 * caller owns all state and must feed changes back. In the time section, tapping a slot makes it
 * pending, and for preorders a checkbox then confirms that pending slot.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp

@Composable
private fun ColumnScope.DeliveryTimeSection(
    asapSelected: Boolean,
    colors: PapaPizzaColors,
    availability: CheckoutAvailabilityDto?,
    pendingSlot: String?,
    confirmedSlot: String?,
    loadFailed: Boolean,
    onAsapSelectedChange: (Boolean) -> Unit,
    onPendingSlotChange: (String) -> Unit,
    onSelectedSlotChange: (String?) -> Unit,
    onRetry: () -> Unit,
) {
    // While availability is null, a retry button appears only if loadFailed is set; otherwise a
    // loading text shows. The slot row below can still show, empty, when asapSelected is false.
    if (availability == null) {
        if (loadFailed) {
            TextButton(onClick = onRetry) { Text("Повторить") }
        } else {
            Text("Загружаем время заказа…")
        }
    } else if (availability.preorder) {
        // Preorder mode replaces the fast-or-scheduled switch with a notice; a null notice gives
        // an empty row.
        NoticeRow(availability.notice.orEmpty(), NoticeTone.INFO)
        if (pendingSlot != null) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checked only while confirmedSlot equals pendingSlot, so picking another slot
                // unchecks it with no callback: confirmed "12:00" with pending "13:00" shows
                // unchecked. Unchecking reports null.
                Checkbox(
                    checked = confirmedSlot == pendingSlot,
                    onCheckedChange = { checked ->
                        onSelectedSlotChange(if (checked) pendingSlot else null)
                    },
                )
                Text("Подтверждаю дату и время предзаказа")
            }
        }
    } else {
        // Index 0 reports true (as soon as possible); any other index reports false.
        SegmentedControl(
            options = listOf("Как можно быстрее", "Ко времени"),
            selectedIndex = if (asapSelected) 0 else 1,
            onSelect = { index ->
                onAsapSelectedChange(index == 0)
            },
        )
    }
    // The slot row depends only on asapSelected, not on preorder mode, so preorder slots show only
    // while asapSelected is false.
    if (!asapSelected) {
        Text(
            "Выберите время по Москве",
            color = colors.muted,
            style = MobileTypo.text(13, FontWeight.Medium),
        )
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            val slots = availability?.slots ?: emptyList()
            // Slot strings are the item keys, and LazyRow needs unique keys, so the slot list must
            // hold no duplicates.
            items(slots, key = { it }) { slot ->
                val selected = slot == pendingSlot
                // The pending slot swaps the ink and paper colours for its background and text.
                Text(
                    slot,
                    modifier = Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(if (selected) colors.ink else colors.paper)
                        .clickable { onPendingSlotChange(slot) }
                        .padding(horizontal = 14.dp, vertical = 8.dp),
                    color = if (selected) colors.paper else colors.ink,
                    style = MobileTypo.text(13, FontWeight.Medium),
                )
            }
        }
    }
}

@Composable
private fun ColumnScope.ContactSection(
    customerName: String,
    colors: PapaPizzaColors,
    phone: TextFieldValue,
    onCustomerNameChange: (String) -> Unit,
    onPhoneChange: (TextFieldValue) -> Unit,
) {
    MobileTextField(customerName, onCustomerNameChange, "Ваше имя")
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(colors.paper)
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The "+7" prefix is plain text beside the field and is not part of the phone value.
        Text("+7", color = colors.ink, style = MobileTypo.number(16, FontWeight.Bold))
        MobilePhoneField(phone, onPhoneChange)
    }
}
