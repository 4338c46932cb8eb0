package ru.dorlemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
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

/** The saffron call-to-action button; while loading it shows a spinner and takes no taps. */
@Composable
fun MobilePrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    height: Dp = 52.dp,
    loading: Boolean = false,
    fullWidth: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    val colors = MobilePalette.current
    Button(
        onClick = onClick,
        modifier = (if (fullWidth) modifier.fillMaxWidth() else modifier).height(height),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(height / 2),
        colors = ButtonDefaults.buttonColors(containerColor = colors.saffron, contentColor = colors.onSaffron),
    ) {
        if (loading) CircularProgressIndicator(Modifier.size(20.dp), color = colors.onSaffron, strokeWidth = 2.dp) else content()
    }
}
