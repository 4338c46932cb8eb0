/*
 * Renders one saved customer address as a pill-shaped chip, chosen by index from the given list.
 * The chip compares the client's delivery street with the address text to decide its colours, and
 * a click runs ApplySavedAddress with that client and address.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class AddressItemContent(private val items: List<CustomerAddressDto>, private val client: Client, private val palette: PapaPizzaColors) {
    @Composable
    operator fun invoke(index: Int) {
        val address = items.get(index)
        // Selection is worked out on each composition rather than stored, so every chip whose
        // address text equals client.deliveryStreet shows as selected.
        val selected = client.deliveryStreet == address.address
        // The click handler is remembered with client and address as keys, so the same
        // ApplySavedAddress instance is kept across recompositions until either key changes.
        Box(
            Modifier
                .height(36.dp)
                .clip(CircleShape)
                .background(if (selected) palette.deepInk else palette.paper)
                .clickable(onClick = remember(client, address) { ApplySavedAddress(client, address) })
                .padding(horizontal = 12.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                address.address,
                color = if (selected) Color.White else palette.ink,
                maxLines = 1,
                style = MobileTypo.text(13, FontWeight.SemiBold),
            )
        }
    }
}
