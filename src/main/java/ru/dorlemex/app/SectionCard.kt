/*
 * Lays out a full-width white card with 20 dp corners and 16 dp padding, with the title in size-17
 * display type followed by the caller's content in the same Column.
 */
package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** A titled white card that groups one part of a screen. */
@Composable
fun SectionCard(title: String, modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val colors = MobilePalette.current
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(colors.card).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, color = colors.ink, style = MobileTypo.display(17))
        // The content runs in that Column's ColumnScope, so its children get the same 12 dp
        // spacing that separates them from the title.
        content()
    }
}
