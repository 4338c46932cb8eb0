/*
 * Builds the checkout parts of the delivery screen in Compose: a keyed list of the customer's
 * saved addresses, a panel of public pickup points, and text labels for delivery-zone cost and
 * order-amount range. Every piece reads from the shared Client model. Address edits and taps write
 * back only through its update methods. Labels come from string resources through cartText, with
 * amounts formatted by toRub.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource

/**
 * Clamps progress into 0..1, so 1.4 becomes 1f and -0.2 becomes 0f.
 */
private fun perkProgress(hint: CartPerkHint) = hint.progress.coerceIn(0f, 1f)

/**
 * Rows are keyed by address id, so Compose keeps each row's state when the list changes order;
 * duplicate ids would clash as lazy-list keys.
 */
private fun LazyListScope.addressItems(model: Client, colors: PapaPizzaColors) = items(
    items = model.addresses,
    key = { it.id },
) { address ->
    val key = remember(address.id) { "address-${address.id}" }
    AddressRow(model, colors, address, key)
}

private fun selectZone(model: Client, zone: DeliveryZoneDto) = model.updateSelectedZone(zone)

// Each address field is edited on its own; the other fields keep their current values.
private fun onStreetChange(model: Client, value: String) = model.updateAddressFields(street = value)

private fun onHouseChange(model: Client, value: String) = model.updateAddressFields(house = value)

private fun onBuildingChange(model: Client, value: String) = model.updateAddressFields(building = value)

private fun onEntranceChange(model: Client, value: String) = model.updateAddressFields(entrance = value)

private fun onFloorChange(model: Client, value: String) = model.updateAddressFields(floor = value)

/**
 * A row counts as selected only when its id equals model.selectedAddress's id. A selected row gets
 * a 2dp red border and a softRed background; any other row gets a 1dp line border and a white
 * background. The clip comes after the border, so the background and ripple stay inside the
 * rounded corners.
 */
@Composable
private fun AddressRow(
    model: Client,
    colors: PapaPizzaColors,
    address: CustomerAddressDto,
    key: String,
) = Row(
    Modifier
        .then(
            if (model.selectedAddress?.id == address.id) Modifier.border(
                2.dp,
                colors.red,
                RoundedCornerShape(8.dp),
            ) else Modifier.border(1.dp, colors.line, RoundedCornerShape(8.dp)),
        )
        .clip(RoundedCornerShape(8.dp))
        .background(if (model.selectedAddress?.id == address.id) colors.softRed else colors.white)
        .clickable(onClickLabel = stringResource(Res.string.a11y_select_address)) {
            // A tap copies all five stored fields in one call, so the edited address is replaced
            // as a whole and no field is left over from an earlier choice.
            model.updateAddressFields(
                street = address.street, house = address.house, building = address.building,
                entrance = address.entrance, floor = address.floor,
            )
        }
        .padding(Dimens.pad(12)),
    horizontalArrangement = Arrangement.spacedBy(10.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    AppIcon(AppSymbol.HOME, colors.ultramarine, Dimens.iconSm())
    // Street and house always appear. Building, entrance and floor are dropped when blank and
    // prefixed when present, so street "Lenina", house "5" and floor "3" give "Lenina, 5, эт. 3".
    // minLines = 2 keeps short and long rows the same height.
    Text(
        listOfNotNull(address.street, address.house, address.building.nilIfBlank()?.let { "корпус $it" }, address.entrance.nilIfBlank()?.let { "под. $it" }, address.floor.nilIfBlank()?.let { "эт. $it" })
            .joinToString(", "),
        Modifier.weight(1f).semantics(mergeDescendants = true) { contentDescription = key },
        colors.ink,
        minLines = 2,
        style = MobileTypo.text(16),
    )
}

@Composable
private fun PublicPointsPanel(model: Client, colors: PapaPizzaColors) = Section(Res.string.delivery_public_points, colors) {
    // The spinner shows only while nothing is cached yet. While a refresh runs, points that are
    // already loaded stay on screen.
    when {
        model.publicPointsLoading && model.publicPoints.isEmpty() -> PandaLoadingState(model.language, Res.string.section_public_points)
        model.publicPoints.isEmpty() -> StatePlaceholder(Res.string.state_eat_with_us_src, model.language, Res.string.empty_public_points, modifier = Modifier.heightIn(120.dp, 180.dp))
        else -> model.publicPoints.forEach { point -> PublicPointItem(colors, point) }
    }
}

@Composable
private fun ColumnScope.PublicPointItem(colors: PapaPizzaColors, dto: PublicPointDto) = Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
    AppIcon(AppSymbol.STOREFRONT, colors.ultramarine, 24.dp)
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(dto.name, color = colors.ink, style = MobileTypo.display(16, FontWeight.Bold))
        dto.address.nilIfBlank()?.let { Text(it, color = colors.muted, style = MobileTypo.text(14)) }
        // Hours show only when both times are present. take(5) trims "10:00:00" to "10:00".
        if (dto.openTime != null && dto.closeTime != null) Text("Время работы: ${dto.openTime.take(5)}–${dto.closeTime.take(5)}", color = colors.muted, style = MobileTypo.text(12))
    }
}

private fun zoneCostLabel(language: SupportedLanguage, zone: DeliveryZoneDto): String {
    // The cost becomes a whole number, dropping any fraction. Zero or a negative cost shows the
    // free-delivery label.
    val cost = zone.cost.toLong()
    return if (cost > 0) cartText(language, Res.string.cart_delivery_zone_cost, cost.toRub()) else cartText(language, Res.string.cart_free_delivery)
}

/**
 * Each bound counts only when it is positive. Min 500 with max 0 picks the min-only text, and no
 * bounds gives an empty string.
 */
private fun zoneRange(language: SupportedLanguage, zone: DeliveryZoneDto): String = when {
    zone.minAmount > 0 && zone.maxAmount > 0 -> cartText(language, Res.string.delivery_zone_range_both, zone.minAmount.toRub(), zone.maxAmount.toRub())
    zone.minAmount > 0 -> cartText(language, Res.string.delivery_zone_range_min, zone.minAmount.toRub())
    zone.maxAmount > 0 -> cartText(language, Res.string.delivery_zone_range_max, zone.maxAmount.toRub())
    else -> ""
}
