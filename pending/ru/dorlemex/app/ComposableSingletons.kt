/*
 * Holds prebuilt composable lambdas, grouped by screen into nested objects, for slots that take
 * composable content. Most of them show one fixed Russian label through Material3 Text. Most have
 * a RowScope receiver, so they match row-scoped content slots such as a Material3 button's
 * content. Each is a val created once when its object is initialized, and every call reuses that
 * same instance. They share no state and need no call order.
 */
package ru.dorlemex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object ComposableSingletons {
    /**
     * Catalog screen labels: retry, refresh and reset filter. The retry text repeats
     * CheckoutKt.retryLabel, but the two are separate instances.
     */
    object CatalogKt {
        val retryMenuLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Повторить")
        }

        val refreshMenuLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Обновить")
        }

        val resetFilterLabel: @Composable RowScope.() -> Unit = {
            Text(text = "Сбросить фильтр")
        }
    }

    /**
     * ComposableSingletons — объект для сохранения лямбда-выражений Compose
     * как постоянных объектов, чтобы избежать лишних рекомпозиций.
     */
    internal object CheckoutKt {
        /**
         * The AnimatedContentScope receiver and the String parameter match the content lambda of
         * AnimatedContent over a String state. Each target string, such as a formatted total, is
         * drawn with the style from MobileTypo.number(18, FontWeight.ExtraBold).
         */
        internal val cartTotalContent: @Composable AnimatedContentScope.(String) -> Unit =
            { txt ->
                Text(
                    text = txt,
                    style = MobileTypo.number(18, FontWeight.ExtraBold),
                )
            }
        internal val backToMenuLabel: @Composable RowScope.() -> Unit =
            {
                Text("Вернуться в меню")
            }
        internal val retryLabel: @Composable RowScope.() -> Unit =
            {
                Text("Повторить")
            }
        internal val removeCouponLabel: @Composable RowScope.() -> Unit =
            {
                Text("Убрать купон")
            }
        internal val checkoutOkLabel: @Composable RowScope.() -> Unit =
            {
                Text("ОК")
            }
        /**
         * Unlike its neighbours it has no RowScope receiver, so it fits slots typed as a plain
         * composable lambda.
         */
        internal val orderMayBeAcceptedLabel: @Composable () -> Unit =
            {
                Text("Заказ мог уже быть принят")
            }
        internal val repeatPreviousOrderLabel: @Composable RowScope.() -> Unit =
            {
                Text("Повторить прежний заказ")
            }
        internal val backLabel: @Composable RowScope.() -> Unit =
            {
                Text("Назад")
            }
        internal val retryScheduleLabel: @Composable RowScope.() -> Unit =
            {
                Text("Повторить загрузку времени")
            }
        internal val recheckPromotionLabel: @Composable RowScope.() -> Unit =
            {
                Text("Проверить акцию ещё раз")
            }
        internal val recheckCouponLabel: @Composable RowScope.() -> Unit =
            {
                Text("Проверить купон ещё раз")
            }
        internal val trackOrderLabel: @Composable RowScope.() -> Unit =
            {
                Text("Следить за заказом")
            }
    }

    /**
     * Holds a single "Готово" label in the same RowScope form.
     */
    internal object ComboBuilderKt {
        internal val doneLabel: @Composable RowScope.() -> Unit =
            {
                Text("Готово")
            }
    }
}
