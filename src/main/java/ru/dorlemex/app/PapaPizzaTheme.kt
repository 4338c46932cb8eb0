/*
 * Defines the app's single light palette and installs it. PapaPizzaTheme provides the palette
 * through LocalMobilePalette and maps part of it onto a Material 3 light scheme, so custom
 * components and stock Material ones draw from the same values. Outside the theme,
 * LocalMobilePalette still falls back to PapaPizzaLight, but Material components get their default
 * scheme.
 */
package ru.dorlemex.app

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** The app's one palette: deep blue ink, saffron accents, basil greens on warm paper. */
val PapaPizzaLight = PapaPizzaColors(
    ink = Color(0xFF172463),
    deepInk = Color(0xFF0E1640),
    night = Color(0xFF0B1030),
    ultramarine = Color(0xFF2F45C8),
    saffron = Color(0xFFFDBB2D),
    saffronPressed = Color(0xFFD97706),
    saffronSoft = Color(0xFFFFF1CE),
    onSaffron = Color(0xFF172463),
    tomato = Color(0xFFE5484D),
    basil = Color(0xFF2E7D5B),
    basilSoft = Color(0xFFE0EEE8),
    danger = Color(0xFFC62828),
    dangerSoft = Color(0xFFFDE7E7),
    paper = Color(0xFFFFFBF4),
    card = Color(0xFFFFFFFF),
    mist = Color(0xFFF1F2F7),
    line = Color(0xFFE2E4EE),
    muted = Color(0xFF6B7090),
    isDark = false,
)

/**
 * staticCompositionLocalOf suits a value that is not expected to change while running: a new value
 * recomposes the whole subtree instead of tracking each reader.
 */
val LocalMobilePalette = staticCompositionLocalOf { PapaPizzaLight }

@Composable
fun PapaPizzaTheme(content: @Composable () -> Unit) {
    // Always the light palette: its isDark is false, and nothing here checks the system dark mode.
    val colors = PapaPizzaLight
    CompositionLocalProvider(LocalMobilePalette provides colors) {
        // Scheme roles not set here keep lightColorScheme's defaults, so Material parts that use,
        // say, tertiary or surfaceVariant won't follow the palette.
        MaterialTheme(
            colorScheme = lightColorScheme(
                primary = colors.ink,
                onPrimary = Color.White,
                secondary = colors.saffron,
                onSecondary = colors.onSaffron,
                background = colors.paper,
                surface = colors.card,
                onSurface = colors.ink,
                error = colors.danger,
            ),
            content = content,
        )
    }
}
