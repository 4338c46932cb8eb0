/*
 * Adapts MainActivity.privacy into a no-argument function value for callbacks.
 */
package ru.dorlemex.app

internal class AccountProfilePrivacyAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() = receiver.privacy()
}
