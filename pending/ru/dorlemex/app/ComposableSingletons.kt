package ru.dorlemex.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is a single shared lambda, so callers reuse one instance across recompositions.
 */
internal object ComposableSingletons {
    object CatalogKt {
        val `lambda$-718531691`: @Composable RowScope.() -> Unit = {
            Text(text = "Повторить")
        }

        val `lambda$-1934760645`: @Composable RowScope.() -> Unit = {
            Text(text = "Обновить")
        }

        /**
         * Label reads "Reset filter".
         */
        val `lambda$2048176261`: @Composable RowScope.() -> Unit = {
            Text(text = "Сбросить фильтр")
        }
    }
}
