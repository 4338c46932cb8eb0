package ru.dorlemex.app

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val winterCream = Color(0xFFFFF1CE)
private val winterMuted = Color(0xFFCFDFD7)
private val winterEdge = Color(0xFF537D68)

// Header card of the winter collection: gradient frame, title, close button and summary chips.
@Composable
private fun WinterCollectionHero(
    gameCount: Int,
    earnedTickets: Long?,
    onClose: () -> Unit
) {
    val shape = RoundedCornerShape(20.dp)
    // Clip comes before background so the gradient and glow follow the rounded corners; the border
    // reuses the same shape.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color(0xFF264D3F),
                        Color(0xFF174034),
                        Color(0xFF102D23)
                    )
                )
            )
            .border(1.dp, winterEdge, shape),
        contentAlignment = Alignment.TopStart
    ) {
        // Drawn before the Column so the glow sits behind the text; matchParentSize keeps it from
        // changing the card's size. For a 300×200 card: radius 124, centre (258, 20), and the
        // parent's clip trims the part outside the rounded card.
        Canvas(Modifier.matchParentSize()) {
            drawCircle(
                color = Color(0x22F6C85F),
                radius = size.minDimension * 0.62f,
                center = Offset(size.width * 0.86f, size.height * 0.10f)
            )
        }
        Column(Modifier.padding(17.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Weight gives the title all width left over, so the close button keeps its full
                // 48dp.
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    Text(
                        "ЗИМНИЙ ВЫПУСК",
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        letterSpacing = 2.0.sp,
                        color = Color(0xFFC1E3D3)
                    )
                    Text(
                        "Северная коллекция",
                        modifier = Modifier.semantics { contentDescription = "Северная коллекция" },
                        color = winterCream,
                        fontSize = 34.sp,
                        lineHeight = 36.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Serif
                    )
                }
                // 48dp keeps the Material minimum touch target; the icon has no text, so semantics
                // supplies the spoken label.
                Box(
                    Modifier
                        .size(48.dp)
                        .clip(CircleShape)
                        .background(Color(0xFF214838))
                        .border(1.dp, winterEdge, CircleShape)
                        .clickable(role = Role.Button, onClick = onClose)
                        .semantics { contentDescription = "Закрыть зимнюю коллекцию" },
                    contentAlignment = Alignment.Center
                ) {
                    AppIcon(AppSymbol.CLOSE, winterCream, size = 17.dp)
                }
            }
            // Any count of zero or below shows the shelf message instead of the prompt to pick a
            // game.
            Text(
                if (gameCount > 0) "Выбери игру. Покупать ничего не нужно." else "Открытые купоны по-прежнему доступны на полке.",
                color = winterMuted,
                fontSize = 14.sp,
                lineHeight = 18.sp
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalArrangement = Arrangement.spacedBy(5.dp)) {
                // Weight splits each flow line's width evenly among the chips placed on it.
                WinterMetric(WinterGames.Version, Modifier.weight(1f))
                // Only null falls back to the game count; zero tickets still shows "0 осталось".
                WinterMetric(earnedTickets?.let { "$it осталось" } ?: pluralBears(gameCount), Modifier.weight(1f))
                WinterMetric("локально", Modifier.weight(1f))
            }
        }
    }
}
