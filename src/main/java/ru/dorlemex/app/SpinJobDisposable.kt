package ru.dorlemex.app

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Job

// Cancels a running spin when the effect leaves the composition.
class SpinJobDisposable(
  private val spinJobState: MutableState<Job?>,
) : DisposableEffectResult {
  /**
   * A null job means no spin is running, so nothing happens.
   */
  override fun dispose() {
    spinJobState.value?.cancel()
  }
}
