/*
 * Writes each reported offset into btnCenter, replacing the previous value so readers see the
 * latest.
 */
package ru.dorlemex.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

private class UpdateButtonCenter(
    private val btnCenter: MutableState<Offset>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        btnCenter.value = offset
    }
}
