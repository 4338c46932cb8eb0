/*
 * Draws short-lived golden bursts of stars, sparks and coins on a full-size overlay above other
 * content. The overlay asks GoldenSparkleCenter for the bursts of its layer. A frame loop prunes
 * expired bursts and publishes the current System.nanoTime into state, and a Canvas redraws from
 * that timestamp. Each particle's position is computed in closed form from elapsed time, using
 * drag-damped velocity plus gravity, so nothing per particle changes between frames. Burst origins
 * are in window coordinates and are shifted by the overlay's own window position before drawing.
 */
package ru.dorlemex.app

import android.provider.Settings
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.zIndex
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.pow
import kotlin.math.sin

/** Уважаем системную настройку «уменьшить анимацию» (animator_duration_scale = 0). */
@Composable
fun rememberReduceMotion(): Boolean {
    val ctx = LocalContext.current
    // Keyed only on the context, so the setting is read once per context and a change made while
    // composed is not seen until the context changes.
    return remember(ctx) {
        // Any exception from the settings read gives false (motion not reduced); an absent setting
        // defaults to 1f, which also gives false.
        runCatching {
            Settings.Global.getFloat(
                ctx.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
}

/** Оверлей GoldenSparkleCenter: вся анимация — Canvas (звёзды, искры, монеты), весь bounds. */
@Composable
fun GoldenSparkleOverlay(
    layer: SparkleLayer = SparkleLayer.ROOT,
    modifier: Modifier = Modifier,
) {
    // The Canvas iterates this list as captured here; the frame loop only updates frameNanos,
    // which is read inside the draw block.
    val bursts = GoldenSparkleCenter.burstsFor(layer)

    // The only time source the draw block reads; writing it each frame invalidates the drawing.
    var frameNanos by remember { mutableLongStateOf(System.nanoTime()) }
    // Stays at Zero until the first layout pass reports the overlay's window position.
    var overlayOriginPx by remember { mutableStateOf(Offset.Zero) }

    val active = bursts.isNotEmpty()

    // Один цикл кадров на весь layer, пока есть хоть один живой букет.
    LaunchedEffect(active) {
        // Queries the center each frame instead of reusing the captured list, so the loop ends as
        // soon as pruning leaves this layer empty.
        while (GoldenSparkleCenter.burstsFor(layer).isNotEmpty()) {
            // The frame time passed in is ignored; this only paces the loop to one pass per frame.
            withFrameNanos {
                // Время букетов отсчитывается от System.nanoTime(), а не от времени кадра.
                val nowNs = System.nanoTime()
                // Pruning happens before the timestamp is published; prune takes no layer
                // argument.
                GoldenSparkleCenter.prune(nowNs)
                frameNanos = nowNs
            }
        }
    }

    // The zIndex of 999 keeps the overlay drawn above its siblings.
    Box(
        modifier = modifier
            .fillMaxSize()
            .zIndex(999f)
            // Точка отсчёта в окне для пересчёта from-coords в локальные координаты канваса.
            .onGloballyPositioned { overlayOriginPx = it.positionInWindow() },
    ) {
        if (active) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val nowNs = frameNanos
                val gDp = 260f
                // Gravity is 260 dp/s², converted to px per second squared.
                val gPx = gDp * density

                bursts.forEach { burst ->
                    val elapsedSec = (maxOf(nowNs, burst.createdNanos) - burst.createdNanos) / 1e9f
                    val life = burst.intensity.durationSec
                    // Bursts past their intensity's duration draw nothing.
                    if (elapsedSec < 0 || elapsedSec > life) return@forEach

                    val center = burst.originInWindow - overlayOriginPx

                    // По эмиттеру: однократный лёгкий ring (стартовый хлопок).
                    val ringT = (elapsedSec / 0.44f).coerceAtMost(1f)
                    if (ringT < 1f) {
                        val ringAlpha = 1f - ringT
                        val ringEase = 1f - (1f - ringT).pow(2.2f)
                        val r1Dp = 18f + burst.intensity.maxRingRadiusDp * ringEase
                        drawCircle(
                            color = Color(0xFFFDBB2D).copy(alpha = ringAlpha * 0.65f),
                            radius = r1Dp * density,
                            center = center,
                            style = Stroke(width = maxOf(1.5f, 5f * ringAlpha) * density),
                        )
                        // A fainter inner ring at 62% of the outer radius, with a thinner stroke.
                        drawCircle(
                            color = Color(0xFFFFF2B2).copy(alpha = ringAlpha * 0.5f),
                            radius = r1Dp * 0.62f * density,
                            center = center,
                            style = Stroke(width = maxOf(1f, 3f * ringAlpha) * density),
                        )
                    }

                    // Частицы: разлёт с затуханием скорости, гравитация, мерцание и вращение.
                    burst.particles.forEach { p ->
                        val t = elapsedSec - p.delaySec
                        // A particle stays hidden until its own delay has passed.
                        if (t <= 0f) return@forEach
                        // Progress is normalised over the life left after the delay, floored at
                        // 0.05 s. For example, life 2 s, delay 0.5 s and t 0.75 s give 0.75 / 1.5
                        // = 0.5.
                        val tNorm = (t / maxOf(0.05f, life - p.delaySec)).coerceAtMost(1f)
                        if (tNorm >= 1f) return@forEach

                        val drag = 1.55f
                        // This is the integral of velocity decaying as e^(−1.55·t), so
                        // displacement approaches v/1.55. At t = 1 s the factor is (1 − 0.212) /
                        // 1.55 ≈ 0.51.
                        val expT = (1f - exp(-drag * t)) / drag

                        val px = center.x + p.vxDp * density * expT
                        // Gravity adds 0.5·g·t² downward because screen y grows downward; at t = 1
                        // s that is 130 dp.
                        val py = center.y + p.vyDp * density * expT + 0.5f * gPx * t * t
                        // Twinkle oscillates between 0.44 and 1.0.
                        val twinkle = 0.72f + 0.28f * sin(p.twinkleFreq * t)
                        val alpha = ((1f - tNorm).pow(1.35f) * twinkle).coerceIn(0f, 1f)
                        // Size shrinks toward 65% of its starting size by the end of life, further
                        // modulated by twinkle to between 0.88 and 1 of that.
                        val squash = (1f - tNorm * 0.35f) * (0.88f + twinkle * 0.12f)
                        // rotationSpeed is treated as radians per second and converted to degrees
                        // for rotate.
                        val rotDeg = (p.rotationSpeed * t) * (180f / PI.toFloat())
                        val sizePx = p.sizeDp * density

                        // The transforms are applied in this order: translate to the particle,
                        // rotate, then scale about the particle. This lets every shape below be
                        // drawn around Offset.Zero.
                        withTransform({
                            translate(px, py)
                            rotate(rotDeg, pivot = Offset.Zero)
                            scale(squash, squash, pivot = Offset.Zero)
                        }) {
                            when (p.kind) {
                                ParticleKind.STAR -> {
                                    // ① Мягкий цветной ореол.
                                    drawCircle(
                                        color = p.glowColor.copy(alpha = alpha * 0.28f),
                                        radius = sizePx * 1.15f,
                                        center = Offset.Zero,
                                    )
                                    // ② Заливка звезды.
                                    val star = fourPointStarPath(sizePx)
                                    drawPath(path = star, color = p.fillColor.copy(alpha = alpha))
                                    // ③ Тонкий контур звезды.
                                    drawPath(
                                        path = star,
                                        color = Color(0xFFD97706).copy(alpha = alpha * 0.55f),
                                        style = Stroke(width = 1f * density),
                                    )
                                    // ④ Крошечное ядро звезды.
                                    drawPath(
                                        path = fourPointStarPath(sizePx * 0.42f),
                                        color = Color.White.copy(alpha = alpha * 0.85f),
                                    )
                                }
                                ParticleKind.SPARK -> {
                                    // This draws a capsule 0.68 by 2.3 times the particle size.
                                    // The corner radius equals the full size, which exceeds half
                                    // the width, so the short ends are fully round.
                                    val w = 0.68f * sizePx
                                    val h = 2.3f * sizePx
                                    drawRoundRect(
                                        color = p.fillColor.copy(alpha = alpha),
                                        topLeft = Offset(-w / 2f, -h / 2f),
                                        size = Size(w, h),
                                        cornerRadius = CornerRadius(sizePx),
                                    )
                                }
                                ParticleKind.COIN -> {
                                    // The coin's diameter equals the particle size, and the rim
                                    // reuses the same radius.
                                    val r = 0.5f * sizePx
                                    drawCircle(p.fillColor.copy(alpha = alpha), radius = r, center = Offset.Zero)
                                    drawCircle(
                                        color = Color(0xFFD97706).copy(alpha = alpha * 0.6f),
                                        radius = r,
                                        center = Offset.Zero,
                                        style = Stroke(width = 1f * density),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}

/** 4-лучевая звезда: outerR = size, innerR = 0.28·size. */
private fun DrawScope.fourPointStarPath(sizePx: Float): Path {
    val outer = sizePx
    val inner = 0.28f * sizePx
    val path = Path()
    // 8 вершин через 45°: чётные — на внешнем радиусе, нечётные — на внутреннем.
    for (i in 0 until 8) {
        // Angles start at 0 along +x, so the outer points lie on the horizontal and vertical axes
        // (0°, 90°, 180° and 270°).
        val angle = i * (PI / 4.0)
        val r = if (i % 2 == 0) outer else inner
        val x = (cos(angle) * r).toFloat()
        val y = (sin(angle) * r).toFloat()
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    // Closing joins the last inner vertex (315°) back to the first outer point.
    path.close()
    return path
}
