package ru.dorlemex.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

/**
 * Обёртка над [LocalMobilePalette] для короткой формы: `MobilePalette.current`.
 */
object MobilePalette {
    /**
     * Resolves the nearest provided palette, so it works only in composables.
     */
    val current: PapaPizzaColors
        @Composable
        @ReadOnlyComposable
        get() = LocalMobilePalette.current
}
