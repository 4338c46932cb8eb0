package ru.dorlemex.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Casino
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.EmojiEvents
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.LocalPizza
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.Restaurant
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Spa
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarOutline
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.SwapVert
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The app's icon for [symbol]; callers pass the colour as `color` or `tint`. */
@Composable
fun AppIcon(
    symbol: AppSymbol,
    color: Color = Color.Unspecified,
    size: Dp = 24.dp,
    modifier: Modifier = Modifier,
    tint: Color = color,
) {
    Icon(symbol.vector, contentDescription = null, modifier = modifier.size(size), tint = if (tint == Color.Unspecified) MobilePalette.current.ink else tint)
}

/** An emoji drawn in place of an icon. */
@Composable
fun AppIcon(emoji: String, size: Dp = 24.dp, modifier: Modifier = Modifier) {
    Text(emoji, modifier = modifier, style = MobileTypo.text((size.value * 0.85f).toInt()))
}

private val AppSymbol.vector: ImageVector
    get() = when (this) {
        AppSymbol.PLUS -> Icons.Filled.Add
        AppSymbol.MINUS -> Icons.Filled.Remove
        AppSymbol.TRASH -> Icons.Filled.Delete
        AppSymbol.CLOSE -> Icons.Filled.Close
        AppSymbol.CHEVRON_RIGHT -> Icons.AutoMirrored.Filled.KeyboardArrowRight
        AppSymbol.CHEVRON_DOWN -> Icons.Filled.KeyboardArrowDown
        AppSymbol.SEARCH -> Icons.Filled.Search
        AppSymbol.STOREFRONT -> Icons.Filled.Storefront
        AppSymbol.FLAME -> Icons.Filled.LocalFireDepartment
        AppSymbol.CROWN -> Icons.Filled.EmojiEvents
        AppSymbol.GIFT -> Icons.Filled.Redeem
        AppSymbol.STAR -> Icons.Filled.Star
        AppSymbol.STAR_OUTLINE -> Icons.Filled.StarOutline
        AppSymbol.CHECK -> Icons.Filled.Check
        AppSymbol.CHECK_CIRCLE -> Icons.Filled.CheckCircle
        AppSymbol.LOCK -> Icons.Filled.Lock
        AppSymbol.LOCK_OPEN -> Icons.Filled.LockOpen
        AppSymbol.SWAP -> Icons.Filled.SwapHoriz
        AppSymbol.DICE -> Icons.Filled.Casino
        AppSymbol.SPARKLE -> Icons.Filled.AutoAwesome
        AppSymbol.INFO -> Icons.Filled.Info
        AppSymbol.WARNING -> Icons.Filled.Warning
        AppSymbol.TRUCK -> Icons.Filled.LocalShipping
        AppSymbol.PHONE -> Icons.Filled.Phone
        AppSymbol.CLOCK -> Icons.Filled.Schedule
        AppSymbol.PIN -> Icons.Filled.Place
        AppSymbol.KEY -> Icons.Filled.Key
        AppSymbol.BELL -> Icons.Filled.Notifications
        AppSymbol.LOGOUT -> Icons.AutoMirrored.Filled.Logout
        AppSymbol.CARD -> Icons.Filled.CreditCard
        AppSymbol.CASH -> Icons.Filled.Payments
        AppSymbol.COPY -> Icons.Filled.ContentCopy
        AppSymbol.REFRESH -> Icons.Filled.Refresh
        AppSymbol.TAG -> Icons.Filled.LocalOffer
        AppSymbol.HALF_PIZZA -> Icons.Filled.LocalPizza
        AppSymbol.FORK_KNIFE -> Icons.Filled.Restaurant
        AppSymbol.LEAF -> Icons.Filled.Spa
        AppSymbol.HEART -> Icons.Filled.Favorite
        AppSymbol.ARROWS_VERTICAL -> Icons.Filled.SwapVert
        AppSymbol.SHIELD -> Icons.Filled.Shield
        AppSymbol.USER -> Icons.Filled.Person
    }
