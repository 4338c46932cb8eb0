/*
 * Shows a full-screen confirmation for a placed order and runs a one-time celebration. The check
 * badge writes its center into state from a layout callback. That state keys a LaunchedEffect
 * which, once the center is non-zero, sets the celebrated flag, plays a long-press haptic and
 * emits sparkles on the sheet layer. The same flag springs the badge from 0.6 to full scale.
 * Optional order fields decide which text lines appear, and onDone is the only way out.
 */
package ru.dorlemex.app

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Order confirmation screen: a celebratory check badge, order totals,
// discount and cashback hints and a button to finish.
@Composable
fun OrderAcceptedOverlay(order: ClientOrderDto, onDone: () -> Unit) {
    val p = MobilePalette.current
    val haptic = LocalHapticFeedback.current
    val reduceMotion = rememberReduceMotion()
    val context = LocalContext.current
    // Held with remember, so later recompositions do not repeat the haptic and sparkles; being
    // remember rather than rememberSaveable, it does not survive a configuration change.
    var celebrated by remember { mutableStateOf(false) }
    // Offset.Zero stands for "not yet laid out", so the effect waits until the badge has reported
    // a real position.
    var checkCenter by remember { mutableStateOf(Offset.Zero) }
    // A damping ratio of 0.65 lets the spring overshoot slightly past 1 before settling, giving a
    // pop; until celebration the badge sits at 60% size.
    val checkScale by animateFloatAsState(
        targetValue = if (celebrated) 1f else 0.6f,
        animationSpec = spring(dampingRatio = 0.65f, stiffness = 350f),
        label = "acceptScale",
    )

    // Celebrate once, as soon as the check badge has been laid out.
    LaunchedEffect(order.id, checkCenter) {
        if (!celebrated && checkCenter != Offset.Zero) {
            celebrated = true
            haptic.performHapticFeedback(HapticFeedbackType.LongPress)
            // System sound is switched off here, and the reduce-motion setting is passed on so the
            // emitter can scale back the effect.
            GoldenSparkleCenter.emit(
                center = checkCenter,
                context = context,
                intensity = SparkleIntensity.RICH,
                layers = setOf(SparkleLayer.SHEET),
                hasSystemSoundEnabled = false,
                reduceMotionEnabled = reduceMotion,
            )
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(p.paper)
            .statusBarsPadding()
            .navigationBarsPadding(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // This spacer and the one before the button share the leftover height equally, so the
            // text block is centered in the space above a bottom-pinned button.
            Spacer(Modifier.weight(1f))
            Box(
                modifier = Modifier
                    .size(108.dp)
                    .trackCenterInRoot { checkCenter = it }
                    .scale(checkScale)
                    .clip(CircleShape)
                    .background(p.saffron),
                contentAlignment = Alignment.Center,
            ) {
                AppIcon(symbol = AppSymbol.CHECK, color = p.onSaffron, size = 48.dp)
            }
            Text(
                text = if (order.pendingConfirmation) "Предзаказ принят!" else "Заказ отправлен!",
                color = p.ink,
                style = MobileTypo.display(30, FontWeight.ExtraBold),
                textAlign = TextAlign.Center,
            )
            // The amount line appears only when totalAmount is non-null.
            order.totalAmount?.let {
                Text(
                    text = "К оплате: ${it.rub}",
                    color = p.ink,
                    style = MobileTypo.number(22, FontWeight.Bold),
                )
            }
            // takeIf drops zero and negative discounts, so a discount of 0 shows no line at all.
            order.mobileAcquisitionDiscount
                ?.takeIf { it.signum() > 0 }
                ?.let {
                    Text(
                        text = "Скидка в приложении: ${MoneyFormat.discount(it)}",
                        color = p.basil,
                        style = MobileTypo.text(15, FontWeight.SemiBold),
                    )
                }
            // The cashback line is shown only when the helper returns a non-null label for the
            // percent and multiplier.
            mobileAcquisitionCashbackLabel(
                order.mobileAcquisitionCashbackBonusPercent,
                order.mobileAcquisitionCashbackMultiplier,
            )?.let {
                Text(
                    text = "Кешбэк после выполнения: $it",
                    color = p.basil,
                    style = MobileTypo.text(15, FontWeight.SemiBold),
                )
            }
            // skipCall picks the message promising confirmation without a phone call.
            Text(
                text = if (order.skipCall) {
                    "Подтвердим без звонка и пришлём уведомление о готовности."
                } else {
                    "Мы пришлём уведомление, как только начнём готовить."
                },
                color = p.muted,
                style = MobileTypo.text(16),
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(horizontal = 16.dp),
            )
            Spacer(Modifier.weight(1f))
            MobilePrimaryButton(onClick = onDone) { Text("НА ГЛАВНУЮ") }
        }
        // Placed last inside the Box, so sparkles on the SHEET layer draw above all the content.
        GoldenSparkleOverlay(layer = SparkleLayer.SHEET)
    }
}
