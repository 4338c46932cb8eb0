package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val winterCream = Color(0xFFFFF1CE)
private val winterEdge = Color(0xFF537D68)

// Collection hero artwork: a gradient ribbon sweeping across the top with three small sparkles.
private fun DrawScope.winterCollectionHeroCanvas() {
    // Both ends sit outside the canvas (negative y at the top, x past the width on the right), so
    // the ribbon runs off those edges instead of stopping inside the hero.
    val path = Path().apply {
        moveTo(size.width * 0.30f, -size.height * 0.34f)
        cubicTo(
            size.width * 0.57f,
            size.height * 0.60f,
            size.width * 0.83f,
            size.height * 0.42f,
            size.width * 1.14f,
            size.height * 0.05f
        )
        lineTo(size.width * 1.10f, size.height * 0.29f)
        cubicTo(
            size.width * 0.80f,
            size.height * 0.79f,
            size.width * 0.47f,
            size.height * 0.54f,
            size.width * 0.11f,
            -size.height * 0.26f
        )
        close()
    }
    // With default start and end the gradient runs from the top-left corner to the bottom-right.
    // Its first stop is fully transparent, so the ribbon fades in from the left.
    drawPath(
        path,
        Brush.linearGradient(listOf(Color(0x00488871), Color(0x805BAD93), Color(0x19488871)))
    )
    // Radii are converted from dp, so the sparkles keep their size on any density, while their
    // centres scale with the canvas.
    drawCircle(
        color = Color(0x55E9F8D6),
        radius = 1.2f.dp.toPx(),
        center = Offset(x = size.width * 0.88f, y = size.height * 0.20f)
    )
    drawCircle(
        color = Color(0x38E9F8D6),
        radius = 0.8f.dp.toPx(),
        center = Offset(x = size.width * 0.82f, y = size.height * 0.15f)
    )
    drawCircle(
        color = Color(0x38E9F8D6),
        radius = 0.8f.dp.toPx(),
        center = Offset(x = size.width * 0.93f, y = size.height * 0.33f)
    )
}

private fun SemanticsPropertyReceiver.winterCollectionHeroHeading() {
    heading()
}

private fun SemanticsPropertyReceiver.winterCollectionHeroCloseSemantics() {
    contentDescription = "Закрыть игры"
    testTag = "winter-collection-close"
}
