package ru.dorlemex.app

class OpenStoreUpdateAction(private val receiver: MainActivity) {
    /**
     * Makes the action callable like a function: action() opens the store update.
     */
    operator fun invoke() {
        receiver.`openStoreUpdate`()
    }
}
