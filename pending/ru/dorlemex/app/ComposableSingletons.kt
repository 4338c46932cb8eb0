package ru.dorlemex.app

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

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

    /**
     * ComposableSingletons — объект для сохранения лямбда-выражений Compose
     * как постоянных объектов, чтобы избежать лишних рекомпозиций.
     */
    internal object CheckoutKt {
        /**
         * Receives the current target state of an AnimatedContent, so each new string replaces the
         * previous one through its transition. Any string passed in is shown as is, including an
         * empty one.
         */
        internal val `lambda$124529229`: @Composable AnimatedContentScope.(String) -> Unit =
            { txt ->
                Text(
                    text = txt,
                    style = MobileTypo.number(18, FontWeight.ExtraBold),
                )
            }
        /**
         * The RowScope receiver matches the content slot of Material3 buttons, so these constants
         * can be passed straight in as button labels.
         */
        internal val `lambda$_34765147`: @Composable RowScope.() -> Unit =
            {
                Text("Вернуться в меню")
            }
        internal val `lambda$_892663336`: @Composable RowScope.() -> Unit =
            {
                Text("Повторить")
            }
        internal val `lambda$_1764632067`: @Composable RowScope.() -> Unit =
            {
                Text("Убрать купон")
            }
        internal val `lambda$_1908733378`: @Composable RowScope.() -> Unit =
            {
                Text("ОК")
            }
        /**
         * Unlike its neighbours it has no RowScope receiver, so it fits slots that take a plain
         * composable rather than button content.
         */
        internal val `lambda$849020918`: @Composable () -> Unit =
            {
                Text("Заказ мог уже быть принят")
            }
        internal val `lambda$34074159`: @Composable RowScope.() -> Unit =
            {
                Text("Повторить прежний заказ")
            }
        internal val `lambda$_1824333903`: @Composable RowScope.() -> Unit =
            {
                Text("Назад")
            }
        internal val `lambda$_1129116820`: @Composable RowScope.() -> Unit =
            {
                Text("Повторить загрузку времени")
            }
        internal val `lambda$_457869742`: @Composable RowScope.() -> Unit =
            {
                Text("Проверить акцию ещё раз")
            }
        internal val `lambda$_264625316`: @Composable RowScope.() -> Unit =
            {
                Text("Проверить купон ещё раз")
            }
        internal val `lambda$1194662437`: @Composable RowScope.() -> Unit =
            {
                Text("Следить за заказом")
            }
    }

    internal object ComboBuilderKt {
        internal val `lambda$_229103278`: @Composable RowScope.() -> Unit =
            {
                Text("Готово")
            }
    }
}
