/*
 * Exposes MainActivity.privacy as a no-argument function, visible only within this file.
 */
package ru.dorlemex.app

private class AccountProfilePrivacyMenuAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() = receiver.privacy()
}
