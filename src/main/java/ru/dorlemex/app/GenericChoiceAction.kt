/*
 * Records the tapped menu item as the chosen item for one combo slot, keyed by that slot's index.
 */
package ru.dorlemex.app

import androidx.compose.runtime.snapshots.SnapshotStateMap

class GenericChoiceAction(
    private val genericChoices: SnapshotStateMap<Int, String>,
    private val slot: ComboSlotDto,
    private val item: MenuItemDto,
) : () -> Unit {
    override fun invoke() {
        // Overwrites any earlier choice for this slot, so each slot holds at most one id.
        genericChoices[slot.slotIndex] = item.id
    }
}
