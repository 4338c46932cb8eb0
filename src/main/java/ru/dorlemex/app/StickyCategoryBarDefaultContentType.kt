/*
 * Function that reports a null content type for any item.
 */
package ru.dorlemex.app

object StickyCategoryBarDefaultContentType : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
