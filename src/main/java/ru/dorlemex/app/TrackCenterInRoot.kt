package ru.dorlemex.app

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned

/** Reports the centre of this element in root coordinates each time it is placed. */
fun Modifier.trackCenterInRoot(onCenter: (Offset) -> Unit): Modifier =
    onGloballyPositioned { onCenter(it.boundsInRoot().center) }
