package ru.dorlemex.app

/** Тип контента по умолчанию для ленты «недавнее» — всегда `null`. */
internal object RecentOrdersStripDefaultContentType : (Any?) -> Any? {
    /**
     * Returning null gives every dish the same content type, so all share one reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
