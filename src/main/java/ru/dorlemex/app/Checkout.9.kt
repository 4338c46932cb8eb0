/*
 * Renders the delivery part of checkout as a Compose extension on ColumnScope, so each block
 * stacks in the caller's column. There is no local state: every card, tap and text field reads or
 * writes properties of the passed Client, and recomposition then redraws from those values. Taps
 * on saved addresses and typing in the street field share client.deliveryStreet, while zone cards
 * set client.selectedZone. The cost must be non-null when called, because the perk hint is
 * computed from it first.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal

// Блок адреса доставки в оформлении заказа: подсказка о бонусе, сохранённые адреса,
// зоны доставки и поля адреса.
@Composable
private fun ColumnScope.CheckoutSheet(client: Client, cost: BigDecimal?, colors: PapaPizzaColors) {
    // Подсказка о бонусе к заказу с прогрессом до порога.
    val hint = client.cartPerkHint(cost!!, false)
    // A null hint means the whole bonus card is skipped and the saved addresses become the first
    // block.
    if (hint != null) {
        // The same isReached flag picks the card background, icon tint, text colour and bar
        // colour, so all four switch together when the threshold is met.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(if (hint.isReached) colors.basilSoft else colors.paper)
                .padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                AppIcon(hint.symbol, tint = if (hint.isReached) colors.basil else colors.ultramarine, size = 15.dp)
                Text(
                    hint.text,
                    color = if (hint.isReached) colors.basil else colors.ink,
                    style = MobileTypo.display(13, FontWeight.Bold),
                )
            }
            // The lambda form reads hint.progress at draw time, and the indicator treats the
            // converted Float as a fraction from 0 to 1.
            LinearProgressIndicator(
                progress = { hint.progress.toFloat() },
                modifier = Modifier.fillMaxWidth().height(5.dp).clip(CircleShape),
                color = if (hint.isReached) colors.basil else colors.saffron,
                trackColor = colors.line,
            )
        }
    }
    // Сохранённые адреса клиента — горизонтальной лентой.
    if (client.addresses.isNotEmpty()) {
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keying by id keeps each card's identity when the list changes; ids must be unique,
            // since a lazy row rejects duplicate keys.
            items(client.addresses, key = { it.id }) { saved ->
                Row(
                    modifier = Modifier
                        .widthIn(min = 168.dp)
                        .clip(RoundedCornerShape(16.dp))
                        .background(colors.paper)
                        .clickable { client.deliveryStreet = saved.text }
                        .padding(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Box(
                        modifier = Modifier.size(32.dp).clip(CircleShape).background(colors.ultramarineSoft),
                        contentAlignment = Alignment.Center,
                    ) {
                        AppIcon("📍", size = 17.dp)
                    }
                    Column(verticalArrangement = Arrangement.spacedBy(1.dp)) {
                        // The title is cut at one line without an ellipsis, while the address text
                        // below gets one.
                        Text(saved.title, color = colors.ultramarine, fontSize = 10.sp, style = MobileTypo.display(10, FontWeight.Bold), maxLines = 1)
                        Text(saved.text, color = colors.ink, fontSize = 12.sp, style = MobileTypo.display(12, FontWeight.Bold), maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
        }
    }
    // Активные зоны доставки — по две в ряд, выбранная подсвечивается.
    if (client.activeZones.isNotEmpty()) {
        // Zones are laid out in rows of two; five zones, for example, give rows of 2, 2 and 1.
        client.activeZones.chunked(2).forEach { rowZones ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowZones.forEach { zone ->
                    val active = client.selectedZone?.id == zone.id
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(if (active) colors.deepInk else colors.paper)
                            .clickable {
                                // Picking a zone also clears zoneNeedsRequest, so both values
                                // change in the same tap.
                                client.selectedZone = zone
                                client.zoneNeedsRequest = false
                            }
                            .padding(horizontal = 8.dp, vertical = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(2.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            zone.name,
                            color = if (active) Color.White else colors.ink,
                            style = MobileTypo.display(13, FontWeight.Bold),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // Both lines are limited to one line, but only the name gets an ellipsis
                        // when it is too long.
                        Text(
                            subtitleLabel(zone),
                            color = if (active) Color.White.copy(alpha = 0.8f) else colors.muted,
                            style = MobileTypo.number(12, FontWeight.Medium),
                            maxLines = 1,
                        )
                    }
                }
                // Одиночная зона в ряду занимает только половину ширины.
                if (rowZones.size == 1) Spacer(modifier = Modifier.weight(1f))
            }
        }
    }
    // Поля адреса доставки.
    MobileTextField(value = client.deliveryStreet, onValueChange = { client.deliveryStreet = it }, label = "Улица и дом")
    // Top alignment keeps the paired fields level at their top edge even if one becomes taller
    // than the other.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        MobileTextField(value = client.apartment, onValueChange = { client.apartment = it }, label = "Кв. / офис", modifier = Modifier.weight(1f))
        MobileTextField(value = client.entrance, onValueChange = { client.entrance = it }, label = "Подъезд", modifier = Modifier.weight(1f))
    }
    // Floor and intercom share the row equally through matching weights, like apartment and
    // entrance above.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
        MobileTextField(value = client.floor, onValueChange = { client.floor = it }, label = "Этаж", modifier = Modifier.weight(1f))
        MobileTextField(value = client.intercom, onValueChange = { client.intercom = it }, label = "Домофон", modifier = Modifier.weight(1f))
    }
}
