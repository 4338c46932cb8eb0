/*
 * Turns an index into contentType of the promotion stored at that index.
 */
package ru.dorlemex.app

internal class PromotionsStripContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<MenuPromotionDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
