package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/** − value + within [min]..[max]; at [min] the minus asks for [min] − 1, which callers read as removal. */
@Composable
fun QuantityStepper(
    value: Int,
    onValueChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    min: Int = 1,
    max: Int = 20,
    enabled: Boolean = true,
    large: Boolean = false,
) {
    val colors = MobilePalette.current
    val button = if (large) 40.dp else 32.dp
    Row(modifier.clip(CircleShape).background(colors.mist), verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = { onValueChange(value - 1) }, enabled = enabled, modifier = Modifier.size(button).semantics { contentDescription = "Меньше" }) {
            AppIcon(if (value <= min) AppSymbol.TRASH else AppSymbol.MINUS, colors.ink, 16.dp)
        }
        Text("$value", color = colors.ink, style = MobileTypo.number(if (large) 18 else 15))
        IconButton(onClick = { onValueChange(value + 1) }, enabled = enabled && value < max, modifier = Modifier.size(button).semantics { contentDescription = "Больше" }) {
            AppIcon(AppSymbol.PLUS, colors.ink, 16.dp)
        }
    }
}
