package ru.dorlemex.app

/**
 * Тип контента по умолчанию для элементов ленты предложений — всегда `null`.
 */
internal object PromotionsStripDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null gives every promotion the same content type, so all share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
