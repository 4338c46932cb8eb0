/*
 * Lets the bridge's handler be passed as a plain four-argument function value, forwarding every
 * argument unchanged.
 */
package ru.dorlemex.app

import android.webkit.WebView

/** Bound reference to [WinterMarketBridge.handle]. */
internal class WinterMarketHandleRef(private val bridge: WinterMarketBridge) : (WebView, String, String, Boolean) -> Unit {
  override fun invoke(web: WebView, url: String, channel: String, isMainFrame: Boolean) =
    bridge.handle(web, url, channel, isMainFrame)
}
