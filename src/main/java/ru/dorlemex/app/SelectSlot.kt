/*
 * Click handler that stores its fixed slot string as the selected slot.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

class SelectSlot(
    private val slot: String,
    private val selectedSlot: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedSlot.value = slot
    }
}
