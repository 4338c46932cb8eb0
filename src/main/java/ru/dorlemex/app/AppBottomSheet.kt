package ru.dorlemex.app

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

/**
 * A sheet over the whole screen: title and close on top, then [header] and the scrolling
 * [content], with [footer] pinned below. Back, the close button and the scrim call [onDismiss].
 */
@Composable
fun AppBottomSheet(
    title: String,
    onDismiss: () -> Unit,
    header: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    topContent: (@Composable () -> Unit)? = null,
    bottomBar: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val colors = MobilePalette.current
    BackHandler(onBack = onDismiss)
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.4f)).pointerInput(onDismiss) { detectTapGestures { onDismiss() } },
        contentAlignment = Alignment.BottomCenter,
    ) {
        Column(
            Modifier.statusBarsPadding().padding(top = 24.dp).fillMaxWidth().fillMaxHeight()
                .clip(RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)).background(colors.paper)
                .pointerInput(Unit) { detectTapGestures { } },
        ) {
            Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(title, color = colors.ink, style = MobileTypo.display(22), modifier = Modifier.weight(1f))
                IconButton(onClick = onDismiss) { AppIcon(AppSymbol.CLOSE, colors.muted, 22.dp) }
            }
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                header?.invoke()
                topContent?.invoke()
                Column(Modifier.padding(horizontal = 16.dp)) { content() }
                Spacer(Modifier.padding(8.dp))
            }
            footer?.invoke()
            bottomBar?.invoke()
        }
    }
}
