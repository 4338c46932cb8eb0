/*
 * Builds sans-serif text styles from a size in sp and a weight, each function with its own default
 * weight.
 */
package ru.dorlemex.app

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object MobileTypo {
    /**
     * Bold by default, with letter spacing tightened by 0.2 sp.
     */
    fun display(size: Int, weight: FontWeight = FontWeight.Bold) = TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = FontFamily.SansSerif,
        letterSpacing = (-0.2).sp,
    )

    fun text(size: Int, weight: FontWeight = FontWeight.Normal) = TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = FontFamily.SansSerif,
    )

    /**
     * The tnum font feature requests equal-width digits, so changing numbers keep their width.
     */
    fun number(size: Int, weight: FontWeight = FontWeight.Bold) = TextStyle(
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = FontFamily.SansSerif,
        fontFeatureSettings = "tnum",
    )
}
