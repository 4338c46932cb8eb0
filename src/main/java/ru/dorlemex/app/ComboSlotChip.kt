package ru.dorlemex.app

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap

/** One dish of a slot's row: the [ComboChoiceItem] card of [item]; a tap stores it in [selectedIds] under the slot. */
@Composable
internal fun LazyItemScope.ComboSlotChip(item: MenuItemDto, selectedIds: SnapshotStateMap<Int, String>, slot: ComboSlotDto, colors: PapaPizzaColors) {
    ComboChoiceItem(listOf(item), selectedIds, slot, colors)(this, 0)
}
