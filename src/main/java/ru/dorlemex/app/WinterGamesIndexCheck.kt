package ru.dorlemex.app

import androidx.compose.runtime.State

/**
 * Passes the index to the advent callback only if the loaded page is still equal to the latest one.
 */
internal fun winterGamesIndexCheck(
  loadedGamePage: Pair<List<String>, MobileAdventDto?>,
  index: Int,
  latestGamePage: State<Pair<List<String>, MobileAdventDto?>>,
  onAdventIndex: State<(Int) -> Unit>,
) { if (loadedGamePage == latestGamePage.value) onAdventIndex.value(index) }
