/*
 * Callable wrapper that forwards each invocation to the activity's openStoreUpdate.
 */
package ru.dorlemex.app

class OpenStoreUpdateAction(private val activity: MainActivity) {
    operator fun invoke() {
        activity.openStoreUpdate()
    }
}
