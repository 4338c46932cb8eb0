package ru.dorlemex.app

private class AccountProfilePrivacyAction(private val receiver: MainActivity) : () -> Unit {
    override fun invoke() = receiver.privacy()
}
