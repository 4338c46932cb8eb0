/*
 * One sparkle burst: its window origin, start time in nanoseconds, intensity, particles and target
 * layers.
 */
package ru.dorlemex.app

import androidx.compose.ui.geometry.Offset

data class SparkleBurst(
    val id: Long,
    val originInWindow: Offset,
    val createdNanos: Long,
    val intensity: SparkleIntensity,
    val particles: List<SparkleParticle>,
    val layers: Set<SparkleLayer>,
)
