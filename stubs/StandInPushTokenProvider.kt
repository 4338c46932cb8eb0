// Stand-in for the push service's token source (FirebasePushTokenProvider, Firebase Cloud Messaging), whose servers
// can't be reached here: hands out one fixed token. StandIn.start() installs it through PushTokenProviders.current
// for the start (tools/start.sh) and the tests.
package ru.dorlemex.app

import android.content.Context

object StandInPushTokenProvider : PushTokenProvider {
    const val TOKEN = "stand-in-push-token"

    override fun fetchToken(context: Context, onToken: (String) -> Unit) = onToken(TOKEN)
}
