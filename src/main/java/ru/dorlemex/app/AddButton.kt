package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The round saffron "+" that adds a dish. */
@Composable
fun AddButton(size: Dp = 36.dp, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val palette = MobilePalette.current
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(palette.saffron)
            .clickable(role = Role.Button, onClick = onClick)
            .semantics { contentDescription = "Добавить" },
        contentAlignment = Alignment.Center,
    ) {
        AppIcon(AppSymbol.PLUS, palette.onSaffron, size * 0.55f)
    }
}
