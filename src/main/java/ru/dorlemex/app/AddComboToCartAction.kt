/*
 * Packs every input for adding a combo to the cart into one object that can be passed as a
 * no-argument click callback. Each call forwards the values unchanged, in constructor order, to
 * addComboToCart.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedback
import kotlinx.coroutines.CoroutineScope

/**
 * Plain values such as isComplete and rule are fixed when the object is built. The MutableState
 * holders are shared, so addComboToCart reads and writes the caller's live state.
 */
class AddComboToCartAction(
    private val isComplete: Boolean,
    private val selectedParts: List<ComboPartSelection>,
    private val client: Client,
    private val haptic: HapticFeedback,
    private val context: Context,
    private val reduceMotion: Boolean,
    private val rule: ComboRuleDto,
    private val scope: CoroutineScope,
    private val isSpinning: MutableState<Boolean>,
    private val isAdding: MutableState<Boolean>,
    private val selectedSizeName: MutableState<String>,
    private val wheelCenter: MutableState<Offset>,
    private val quantity: MutableIntState,
    private val onDismiss: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        addComboToCart(
            isComplete,
            selectedParts,
            client,
            haptic,
            context,
            reduceMotion,
            rule,
            scope,
            isSpinning,
            isAdding,
            selectedSizeName,
            wheelCenter,
            quantity,
            onDismiss,
        )
    }
}
