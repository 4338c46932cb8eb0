/*
 * Wraps Material3 Button with fixed theme colours, a 16 dp rounded shape and a default height of
 * 52 dp. When disabled it uses mist and muted. The loading flag both turns the button off and
 * swaps its label for a small spinner, so callers only need to pass their own busy state.
 */
package ru.dorlemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The saffron main action; while [loading] it shows a spinner instead of its label and takes no taps. */
@Composable
fun MobilePrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 52.dp,
    loading: Boolean = false,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = MobilePalette.current
    Button(
        onClick = onClick,
        modifier = modifier.height(height),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = colors.saffron,
            contentColor = colors.onSaffron,
            disabledContainerColor = colors.mist,
            disabledContentColor = colors.muted,
        ),
    ) {
        // The spinner keeps the onSaffron colour so it matches the label it replaces.
        if (loading) CircularProgressIndicator(Modifier.size(22.dp), color = colors.onSaffron, strokeWidth = 2.5.dp)
        else content()
    }
}
