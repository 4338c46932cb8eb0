/*
 * A key function that returns null for every item, whatever it is.
 */
package ru.dorlemex.app

internal object SlotNoKey : (Any?) -> Void? {
    override operator fun invoke(item: Any?): Void? = null
}
