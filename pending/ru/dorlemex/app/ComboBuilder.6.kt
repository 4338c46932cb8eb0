/*
 * Two shared states drive these pieces: a nullable entry index, where null ends configuration, and
 * a map from entry index to modifier quantities keyed by modifier id. The modifier list reads and
 * rewrites one index's entry in that map. The submit button only clears the index, so selections
 * already stored in the map stay in place.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Bottom sheet pieces of the combo builder: closing the entry configuration, the submit
// button and the modifier list of the configured entry.

// Clears the index of the entry being configured, which closes the sheet.
private fun resetConfiguringEntry(state: MutableState<Int?>) {
    state.value = null
}

/**
 * Every change builds a fresh map and stores it under the index, because the state map tracks its
 * own writes and not changes made inside a map it already holds. An index with no entry reads as
 * empty. For example, picking quantity 2 for id "x" stores {"x": 2}, and picking quantity 0
 * afterwards stores {}.
 */
@Composable
private fun ColumnScope.comboBuilderModifiers(
    dto: MenuItemDto,
    state: SnapshotStateMap<Int, Map<String, Int>>,
    index: Int,
) {
    Box(modifier = Modifier.padding(16.dp)) {
        ModifierPicker(
            modifiers = dto.availableModifiers,
            selected = state[index].orEmpty(),
            onSelect = { modifier, qty ->
                // A quantity of zero or less removes the modifier from the entry's selection.
                state[index] = state[index].orEmpty().toMutableMap().also { current ->
                    if (qty <= 0) current.remove(modifier.id) else current[modifier.id] = qty
                }
            },
        )
    }
}

@Composable
private fun ComboBuilderSubmitButton(
    state: MutableState<Int?>,
) {
    Box(modifier = Modifier.padding(16.dp)) {
        // Applying leaves the map untouched and only clears the index, just as
        // resetConfiguringEntry does.
        MobilePrimaryButton(
            onClick = { state.value = null },
        ) {
            Text("Применить")
        }
    }
}
