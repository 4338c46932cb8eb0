/*
 * Handler that writes its captured slot string into the selected-slot state each time it is
 * invoked.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState

internal class CheckoutSheetSelectSlot(
  private val slot: String,
  private val selectedSlot: MutableState<String?>,
) : Function0<Unit> {
  override fun invoke() { selectedSlot.value = slot }
}
