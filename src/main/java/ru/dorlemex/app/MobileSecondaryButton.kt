/*
 * Draws an outlined Material 3 button in the palette's card and ink colours, with a 14 dp rounded
 * shape and a one-dp border in the line colour. While loading is true the button is disabled and
 * an 18 dp spinner replaces the caller's content, so onClick cannot fire again during the work.
 */
package ru.dorlemex.app

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** The quiet outlined action; full width unless [fullWidth] is false. */
@Composable
fun MobileSecondaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 48.dp,
    loading: Boolean = false,
    fullWidth: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    // Colours come from the app palette rather than the Material scheme, so card, ink and line
    // stay the app's own.
    val colors = MobilePalette.current
    OutlinedButton(
        onClick = onClick,
        modifier = (if (fullWidth) modifier.fillMaxWidth() else modifier).height(height),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(14.dp),
        border = BorderStroke(1.dp, colors.line),
        colors = ButtonDefaults.outlinedButtonColors(containerColor = colors.card, contentColor = colors.ink),
    ) {
        // The spinner replaces the content rather than overlaying it, and at 18 dp it fits inside
        // the default 48 dp height.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = colors.ink, strokeWidth = 2.dp)
        else content()
    }
}
