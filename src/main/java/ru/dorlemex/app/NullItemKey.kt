package ru.dorlemex.app

/** Item lambda that yields null for every item. */
object NullItemKey : (Any?) -> Any? {
    /**
     * The argument is never read; every item, including null, maps to null.
     */
    override fun invoke(item: Any?): Any? = null
}
