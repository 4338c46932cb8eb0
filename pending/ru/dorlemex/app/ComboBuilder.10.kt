package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// One cell per known nutrition value; missing values are skipped.
@Composable
fun NutritionGrid(item: MenuItemDto, cellBackground: Color) {
    val palette = MobilePalette.current
    // Cells keep a fixed order of calories, protein, fat, then carbs, and each value is formatted
    // by NutritionFormat and paired with its short label, so a null field leaves no entry and the
    // later cells shift left.
    val cells: List<Pair<String, String>> = buildList {
        item.calories?.let { add(NutritionFormat.format(it) to "ккал") }
        item.protein?.let { add(NutritionFormat.format(it) to "белки") }
        item.fat?.let { add(NutritionFormat.format(it) to "жиры") }
        item.carbs?.let { add(NutritionFormat.format(it) to "углев.") }
    }
    // If all four fields are null, the list is empty and the Row draws no cells.
    Row(
        Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.Top,
    ) {
        // Each cell has weight 1, so the present cells share the width equally: with three values,
        // each gets a third of the width left after the two 8 dp gaps.
        cells.forEach { (value, label) ->
            Column(
                Modifier.weight(1f)
                    .clip(RoundedCornerShape(12.dp))
                    .background(cellBackground)
                    .padding(vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(2.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The number sits above its label and is the larger, bolder, ink-colored text; the
                // label below it is small and muted.
                Text(value, color = palette.ink,
                    style = MobileTypo.number(15, FontWeight.Bold))
                Text(label, color = palette.muted,
                    style = MobileTypo.text(11))
            }
        }
    }
}
