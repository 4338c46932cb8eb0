package ru.dorlemex.app

// Process-wide, replaceable push-token provider.
object PushTokenProviders {
    /**
     * Volatile, so a replacement provider is seen at once by other threads.
     */
    @Volatile
    var current: PushTokenProvider = FirebasePushTokenProvider
}
