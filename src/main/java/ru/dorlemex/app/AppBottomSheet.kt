package ru.dorlemex.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * The app's modal sheet: a title row (with [headerAction] or a close button), an optional
 * [header] / [topContent] above the scrolling [content], and a [footer] / [bottomBar] pinned below.
 * Sparkles emitted on [SparkleLayer.SHEET] are drawn over it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppBottomSheet(
    title: String,
    onDismiss: () -> Unit,
    headerAction: (@Composable () -> Unit)? = null,
    footer: (@Composable () -> Unit)? = null,
    header: (@Composable () -> Unit)? = null,
    topContent: (@Composable () -> Unit)? = null,
    bottomBar: (@Composable () -> Unit)? = footer,
    content: @Composable ColumnScope.() -> Unit,
) {
    val palette = MobilePalette.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = palette.paper,
    ) {
        Box {
            Column {
                Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(title, Modifier.weight(1f), color = palette.ink, style = MobileTypo.display(20))
                    if (headerAction != null) headerAction()
                    else IconButton(onClick = onDismiss, modifier = Modifier.semantics { contentDescription = "Закрыть" }) {
                        AppIcon(AppSymbol.CLOSE, palette.muted, 20.dp)
                    }
                }
                header?.invoke()
                topContent?.invoke()
                Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), content = content)
                bottomBar?.invoke()
            }
            GoldenSparkleOverlay(SparkleLayer.SHEET)
        }
    }
}
