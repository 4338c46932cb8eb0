/*
 * Draws one saved delivery address as a pill-shaped chip for a lazy list, taking the item by index
 * from the shared items list. The chip is shaded dark when its text matches the client's current
 * delivery street. Tapping it applies that address through ApplySavedAddress.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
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

internal class CheckoutAddressItem(private val items: List<Any?>, private val client: Client, private val palette: PapaPizzaColors) : @Composable (LazyItemScope, Int) -> Unit {
  @Composable
  override fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
        // The cast assumes every entry of items is a CustomerAddressDto; any other type throws
        // ClassCastException.
        val addr = items[index] as CustomerAddressDto
        // Active means an exact string match between client.deliveryStreet and the address text.
        val active = client.deliveryStreet == addr.address
        // Clip comes before background and clickable so the fill and touch area follow the circle.
        // The click handler is remembered per client and address pair, so recomposition reuses it.
        Box(modifier = Modifier
            .height(36.dp)
            .clip(CircleShape)
            .background(if (active) palette.deepInk else palette.paper)
            .clickable(onClick = remember(client, addr) { ApplySavedAddress(client, addr) }
            )
            .padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
            // The label stays on one line and turns white on the dark active fill.
            Text(
                text = addr.address,
                style = MobileTypo.text(13, FontWeight.SemiBold),
                color = if (active) Color.White else palette.ink,
                maxLines = 1,
            )
        }
    }
}
