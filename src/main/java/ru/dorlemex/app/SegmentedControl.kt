/*
 * Draws a mist-coloured track split into equal-weight segments, one per option. The selected
 * segment is filled deep ink and labelled in white. The control holds no state: the caller passes
 * selectedIndex and moves it in response to onSelect.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Equal segments, one of them selected; a tap reports the segment's index. */
@Composable
fun SegmentedControl(options: List<String>, selectedIndex: Int, onSelect: (Int) -> Unit, modifier: Modifier = Modifier) {
    val colors = MobilePalette.current
    Row(modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(colors.mist).padding(3.dp)) {
        options.forEachIndexed { index, option ->
            val selected = index == selectedIndex
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(11.dp)).background(if (selected) colors.deepInk else Color.Transparent)
                    .clickable { onSelect(index) }.padding(vertical = 10.dp),
                contentAlignment = Alignment.Center,
            ) { Text(option, color = if (selected) Color.White else colors.ink, style = MobileTypo.display(14)) }
        }
    }
}
