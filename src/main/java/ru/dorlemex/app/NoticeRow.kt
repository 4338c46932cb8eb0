/*
 * Renders a full-width rounded strip whose icon, tint and background are picked by NoticeTone,
 * while the message text is always in ink. The when has no else branch, so a new NoticeTone value
 * needs its own colours here before this compiles.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** A tinted line of text with the icon of its tone. */
@Composable
internal fun NoticeRow(text: String, tone: NoticeTone, modifier: Modifier = Modifier) {
    val colors = MobilePalette.current
    val (tint, background, symbol) = when (tone) {
        NoticeTone.INFO -> Triple(colors.ultramarine, colors.mist, AppSymbol.INFO)
        NoticeTone.WARNING -> Triple(colors.saffronPressed, colors.saffronSoft, AppSymbol.WARNING)
        // DANGER reuses the warning symbol, so only the red colours set it apart from WARNING.
        NoticeTone.DANGER -> Triple(colors.danger, colors.dangerSoft, AppSymbol.WARNING)
        NoticeTone.SUCCESS -> Triple(colors.basil, colors.basilSoft, AppSymbol.CHECK_CIRCLE)
    }
    Row(
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(background).padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AppIcon(symbol, tint, 18.dp)
        // The text is not weighted, so it gets the width left after the 18 dp icon and the 8 dp
        // gap and wraps within it.
        Text(text, color = colors.ink, style = MobileTypo.text(13))
    }
}
