package ru.dorlemex.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.animation.core.withInfiniteAnimationFrameMillis
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * Time left until a promotion ends ("9 д 23:59:58"), ticking each second while [enabled]; before the
 * start it shows the teaser ("ЧЕРЕЗ 2 ДН"), after the end nothing.
 */
@Composable
fun PromoEndClock(startsAtEpochMillis: Long?, endsAtEpochMillis: Long?, enabled: Boolean, modifier: Modifier = Modifier) {
    val palette = MobilePalette.current
    val now by produceState(System.currentTimeMillis(), enabled) {
        // The tick is an infinite animation, so tests (which stop those) see one still value.
        while (enabled) {
            withInfiniteAnimationFrameMillis { value = System.currentTimeMillis() }
            delay(1_000)
        }
    }
    val label = startsAtEpochMillis?.let { bannerTeaserLabel(it, now) } ?: endsAtEpochMillis?.let { end ->
        val (d, h, m, s) = promoEndParts(end, now) ?: return
        (if (d > 0) "$d д " else "") + "%02d:%02d:%02d".format(h, m, s)
    } ?: return
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        AppIcon(AppSymbol.CLOCK, palette.tomato, 12.dp)
        Text(label, color = palette.tomato, style = MobileTypo.number(12, FontWeight.SemiBold))
    }
}
