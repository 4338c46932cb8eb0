/*
 * Keeps an observable list of gold particle bursts and builds each burst's particles from an
 * origin, screen metrics and an intensity. emit clamps the origin into padded screen bounds, then
 * fans particles upward when the point is low on screen, or spreads them in a full circle
 * otherwise, and appends a burst with a new id and creation time. burstsFor returns the bursts
 * tagged with a layer, and prune drops bursts older than their duration plus 0.12 s.
 */
package ru.dorlemex.app

import android.content.Context
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

/** Singleton-центр фейерверков для всего приложения. */
object GoldenSparkleCenter {
    /**
     * A Compose state list, so adding in emit or removing in prune notifies composables that read
     * it.
     */
    private val bursts = mutableStateListOf<SparkleBurst>()
    /**
     * Starts at 1 and grows by one per emitted burst, so ids within a process do not repeat.
     */
    private var nextId = 1L

    private val goldFills = listOf(
        Color(0xFFFDBB2D),
        Color(0xFFFFD94D),
        Color(0xFFF59E0B),
        Color(0xFFFF9F1C),
        Color(0xFFFFEB8C),
    )
    private val goldGlow = Color(0xFFF59E0B)

    /**
     * Returns a new list, so later changes to bursts do not alter it; a burst tagged with several
     * layers appears in each layer's result.
     */
    internal fun burstsFor(layer: SparkleLayer): List<SparkleBurst> {
        val arr = arrayListOf<SparkleBurst>()
        for (b in bursts) if (b.layers.contains(layer)) arr.add(b)
        return arr
    }

    internal fun prune(nowNanos: Long) {
        // nowNanos must come from System.nanoTime, the clock used for createdNanos. Example: a
        // burst created 2.5e9 ns earlier is 2.5 s old and is removed once 2.5 exceeds durationSec
        // + 0.12.
        bursts.removeAll { b -> (nowNanos - b.createdNanos) / 1_000_000_000f > b.intensity.durationSec + 0.12f }
    }

    /**
     * Checks the lower bound first, so callers raise the upper bound to at least the lower one
     * with coerceAtLeast.
     */
    private fun coerceIn(v: Float, minV: Float, maxV: Float): Float = when {
        v < minV -> minV
        v > maxV -> maxV
        else -> v
    }

    /**
     * Uniform value in [from, to).
     */
    private fun randRange(from: Float, to: Float): Float = from + Random.nextFloat() * (to - from)

    /**
     * Общий центр выброса (в px окна). Если [originInWindow] равен Offset.Zero, берётся точка по центру у нижнего края экрана.
     */
    fun emit(
        originInWindow: Offset = Offset.Zero,
        context: Context? = null,
        viewportSize: Size = Size.Zero,
        intensity: SparkleIntensity = SparkleIntensity.RICH,
        layers: Set<SparkleLayer> = setOf(SparkleLayer.ROOT),
        liftIfNearBottom: Boolean = true,
        reduceMotion: Boolean = false,
    ) {
        // With reduceMotion set, no burst is added at all.
        if (reduceMotion) return

        val displayMetrics = context?.resources?.displayMetrics
        // Without a context, density falls back to 3, and size comes from viewportSize or, if that
        // is 1 or less, 1080 x 2200.
        val density = displayMetrics?.density ?: 3f
        val fullW = displayMetrics?.widthPixels?.takeIf { it > 1 }?.toFloat()
            ?: viewportSize.width.takeIf { it > 1f } ?: 1080f
        val fullH = displayMetrics?.heightPixels?.takeIf { it > 1 }?.toFloat()
            ?: viewportSize.height.takeIf { it > 1f } ?: 2200f

        // Example default: 1080 x 2200 at density 3 gives (540, 1750), which is below 0.68 x 2200
        // = 1496 and so counts as near the bottom.
        val raw = originInWindow.takeIf { it != Offset.Zero }
            ?: Offset(fullW * 0.5f, fullH - (145f + 5f) * density)

        // Точка в нижней части экрана: частицы летят веером вверх
        val nearBottom = liftIfNearBottom && raw.y > fullH * 0.68f

        val horizontalPadding = 36f * density
        val topPadding = 60f * density
        val edgePadding = 145f * density
        val bottomPadding = 120f * density

        val original = raw.x
        val originXPos = if (liftIfNearBottom) {
            coerceIn(original, horizontalPadding, (fullW - horizontalPadding).coerceAtLeast(horizontalPadding))
        } else {
            coerceIn(original, horizontalPadding, (fullW - horizontalPadding).coerceAtLeast(horizontalPadding))
        }
        // Near the bottom, y is only capped at 145 dp above the bottom edge, never raised; 1750
        // stays because 2200 - 435 = 1765.
        val normalizedY = if (liftIfNearBottom) {
            val originY = raw.y
            if (nearBottom) {
                min(originY, fullH - edgePadding)
            } else {
                coerceIn(originY, topPadding, (fullH - bottomPadding).coerceAtLeast(topPadding))
            }
        } else {
            coerceIn(raw.y, topPadding, (fullH - topPadding).coerceAtLeast(topPadding))
        }

        val origin = Offset(originXPos, normalizedY)
        // Смещение к центру, если точка у левого или правого края
        val sideDrift = if (!liftIfNearBottom) {
            0f
        } else {
            val originX = origin.x
            when {
                // Pushes the horizontal velocity toward the middle when the origin lies in the
                // outer 28% on either side.
                originX > fullW * 0.72f -> -140f
                originX < fullW * 0.28f -> 140f
                else -> 0f
            }
        }

        val particles = mutableListOf<SparkleParticle>()
        // Speeds fall between 42% and 100% of maxSpeedDp.
        val minSpeed = intensity.maxSpeedDp * 0.42f

        val totalCount = intensity.count

        for (i in 0 until totalCount) {
            val speed = Random.nextFloat() * (intensity.maxSpeedDp - minSpeed) + minSpeed

            val dx: Float
            val dy: Float

            if (nearBottom) {
                // Spreads particles evenly from -162° to -18° with ±6° jitter; with y pointing
                // down, negative sines move up. max(1, …) avoids division by zero for a single
                // particle.
                val deg = i.toFloat() / max(1, totalCount - 1) * 144f - 162f + (Random.nextFloat() * 12f - 6f)
                val rad = deg.toDouble() * PI / 180.0
                dx = (cos(rad) * speed * 0.75).toFloat() + sideDrift
                dy = (sin(rad) * speed * 1.18).toFloat() - if (intensity == SparkleIntensity.RICH) 70f else 40f
            } else {
                // Full circle split evenly by index with ±0.22 rad jitter, then lifted by 120 or
                // 80 so the cloud drifts upward.
                val angle = (i.toFloat() / totalCount) * 2.0 * PI + (Random.nextDouble() * 0.44 - 0.22)
                dx = (cos(angle) * speed * 0.85).toFloat() + 0.7f * sideDrift
                dy = (sin(angle) * speed * 0.9).toFloat() - if (intensity == SparkleIntensity.RICH) 120f else 80f
            }

            // Gives about 50% stars, 30% sparks and 20% coins.
            val mix = Random.nextInt(10)
            val kind = when {
                mix < 5 -> ParticleKind.STAR
                mix < 8 -> ParticleKind.SPARK
                else -> ParticleKind.COIN
            }

            val size = when (kind) {
                ParticleKind.STAR -> if (intensity == SparkleIntensity.RICH) randRange(12f, 22f) else randRange(9f, 16f)
                ParticleKind.SPARK -> if (intensity == SparkleIntensity.RICH) randRange(6f, 11f) else randRange(5f, 9f)
                ParticleKind.COIN -> if (intensity == SparkleIntensity.RICH) randRange(7f, 12f) else randRange(5f, 9f)
            }

            particles.add(
                SparkleParticle(
                    kind = kind,
                    vxDp = dx,
                    vyDp = dy,
                    sizeDp = size,
                    rotationSpeed = randRange(-6.5f, 6.5f),
                    twinkleFreq = randRange(9f, 18f),
                    fillColor = goldFills[Random.nextInt(goldFills.size)],
                    glowColor = goldGlow,
                    delaySec = randRange(0f, 0.08f),
                )
            )
        }

        bursts.add(
            SparkleBurst(
                id = nextId++,
                originInWindow = origin,
                createdNanos = System.nanoTime(),
                intensity = intensity,
                particles = particles,
                layers = layers,
            )
        )
    }
}
