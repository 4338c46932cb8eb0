package ru.dorlemex.app

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val winterCream = Color(0xFFFFF1CE)

private val winterGold = Color(0xFFFFD885)

@Composable
private fun WinterShelfEntry(summary: WinterShelfSummary?, onOpen: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    val context = LocalContext.current
    // Keyed on context, so the asset is decoded once per context rather than on every
    // recomposition. A missing or unreadable file, or undecodable data, yields null instead of
    // throwing.
    val orb = remember(context) {
        runCatching {
            context.assets.open("winter-games/prizes/shelf-orb.png").use {
                BitmapFactory.decodeStream(it)?.asImageBitmap()
            }
        }.getOrNull()
    }
    // Clip comes before background and clickable, so the gradient and the press ripple stay inside
    // the rounded shape. Padding comes after clickable, so the whole padded row is tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 66.dp)
            .clip(shape)
            .background(Brush.horizontalGradient(listOf(Color(0xFF1D473B), Color(0xFF12312B))))
            .border(1.dp, Color(0xFF668C70), shape)
            .clickable(role = Role.Button, onClick = onOpen)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF666F52), Color(0xFF19362E))))
                .border(1.dp, winterGold.copy(alpha = .55f), RoundedCornerShape(12.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // When the orb failed to load, the tag icon fills the 48 dp tile instead.
            if (orb != null) {
                // Decorative only; the title text beside it labels the row.
                Image(bitmap = orb, contentDescription = null, modifier = Modifier.height(45.dp))
            } else {
                AppIcon(AppSymbol.TAG, winterGold, 21.dp)
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(2.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(text = "Полка призов", color = winterCream, fontSize = 16.sp, fontWeight = FontWeight.Bold)
            // A null summary falls back to the fixed subtitle.
            Text(
                text = summary?.subtitle ?: "Сувениры и купоны",
                color = Color(0xFFCEE0D3),
                fontSize = 12.sp,
            )
        }
        AppIcon(AppSymbol.CHEVRON_RIGHT, winterGold, 16.dp)
    }
}
