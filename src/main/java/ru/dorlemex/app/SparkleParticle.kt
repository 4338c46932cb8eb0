/*
 * One particle's kind, velocity and size in dp, spin, twinkle rate, fill and glow colours, and
 * start delay in seconds.
 */
package ru.dorlemex.app

import androidx.compose.ui.graphics.Color

data class SparkleParticle(
    val kind: ParticleKind,
    val vxDp: Float,
    val vyDp: Float,
    val sizeDp: Float,
    val rotationSpeed: Float,
    val twinkleFreq: Float,
    val fillColor: Color,
    val glowColor: Color,
    val delaySec: Float,
)
