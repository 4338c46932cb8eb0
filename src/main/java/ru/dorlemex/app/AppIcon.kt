package ru.dorlemex.app

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.*
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One of the app's symbols as an icon; callers name the tint either tint or color. */
@Composable
fun AppIcon(symbol: AppSymbol, tint: Color = LocalContentColor.current, size: Dp = 20.dp, modifier: Modifier = Modifier, color: Color = tint) {
    Icon(symbol.vector, contentDescription = null, tint = color, modifier = modifier.size(size))
}

/** An emoji drawn at the icon's size. */
@Composable
fun AppIcon(emoji: String, size: Dp = 20.dp, modifier: Modifier = Modifier) {
    Text(emoji, fontSize = (size.value * 0.8f).sp, modifier = modifier)
}

private val AppSymbol.vector: ImageVector
    get() = when (this) {
        AppSymbol.PLUS -> Icons.Filled.Add
        AppSymbol.MINUS -> Icons.Filled.Remove
        AppSymbol.TRASH -> Icons.Filled.Delete
        AppSymbol.CLOSE -> Icons.Filled.Close
        AppSymbol.CHEVRON_RIGHT -> Icons.Filled.ChevronRight
        AppSymbol.CHEVRON_DOWN -> Icons.Filled.ExpandMore
        AppSymbol.SEARCH -> Icons.Filled.Search
        AppSymbol.STOREFRONT -> Icons.Filled.Storefront
        AppSymbol.FLAME -> Icons.Filled.LocalFireDepartment
        AppSymbol.CROWN -> Icons.Filled.EmojiEvents
        AppSymbol.GIFT -> Icons.Filled.CardGiftcard
        AppSymbol.STAR -> Icons.Filled.Star
        AppSymbol.STAR_OUTLINE -> Icons.Outlined.StarOutline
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
        AppSymbol.LOGOUT -> Icons.Filled.Logout
        AppSymbol.CARD -> Icons.Filled.CreditCard
        AppSymbol.CASH -> Icons.Filled.Payments
        AppSymbol.COPY -> Icons.Filled.ContentCopy
        AppSymbol.REFRESH -> Icons.Filled.Refresh
        AppSymbol.TAG -> Icons.Filled.LocalOffer
        AppSymbol.HALF_PIZZA -> Icons.Filled.LocalPizza
        AppSymbol.FORK_KNIFE -> Icons.Filled.Restaurant
        AppSymbol.LEAF -> Icons.Filled.Eco
        AppSymbol.HEART -> Icons.Filled.Favorite
        AppSymbol.ARROWS_VERTICAL -> Icons.Filled.SwapVert
        AppSymbol.SHIELD -> Icons.Filled.Shield
        AppSymbol.USER -> Icons.Filled.Person
    }
