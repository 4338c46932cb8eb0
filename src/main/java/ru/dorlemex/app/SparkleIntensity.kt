/*
 * Two burst presets; RICH has more particles, lasts longer, moves faster and spreads wider than
 * SUBTLE.
 */
package ru.dorlemex.app

enum class SparkleIntensity(
    val count: Int,
    val durationSec: Float,
    val maxSpeedDp: Float,
    val maxRingRadiusDp: Float,
) {
    SUBTLE(count = 28, durationSec = 1.0f, maxSpeedDp = 460f, maxRingRadiusDp = 105f),
    RICH(count = 48, durationSec = 1.35f, maxSpeedDp = 660f, maxRingRadiusDp = 165f),
}
