package ru.dorlemex.app

import android.content.Context

// Abstraction over the push-token source.
fun interface PushTokenProvider {
    // Obtain a token and hand it to the callback.
    fun fetchToken(context: Context, onToken: (String) -> Unit)
}
