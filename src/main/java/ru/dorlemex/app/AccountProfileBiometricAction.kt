/*
 * Adapts MainActivity.biometric into a no-argument function value for callbacks.
 */
package ru.dorlemex.app

internal class AccountProfileBiometricAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() = receiver.biometric()
}
