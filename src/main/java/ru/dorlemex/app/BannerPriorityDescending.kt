/*
 * Orders promo banners from highest to lowest priority by swapping the arguments to compareValues.
 */
package ru.dorlemex.app

/** Приоритет баннеров по убыванию. */
internal object BannerPriorityDescending : Comparator<PromoBannerDto> {
    override fun compare(a: PromoBannerDto, b: PromoBannerDto) =
        compareValues(b.priority, a.priority)
}
