package ru.dorlemex.app

import kotlinx.coroutines.Job

/** Фоновый прогон без показа ошибок. */
private val Client.silentRunner: (suspend () -> Unit) -> Job get() = ::silent
