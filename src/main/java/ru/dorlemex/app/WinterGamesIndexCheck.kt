package ru.dorlemex.app

/**
 * Passes the index to the advent callback only if the loaded page is still equal to the latest one.
 */
internal fun winterGamesIndexCheck(
  loadedGamePage: Pair<List<String>, MobileAdventDto?>,
  index: Int,
  latestGamePage: androidx.compose.runtime.State<Pair<List<String>, MobileAdventDto?>>,
  onAdventIndex: androidx.compose.runtime.State<(Int) -> Unit>,
) { if (loadedGamePage == latestGamePage.value) onAdventIndex.value(index) }
