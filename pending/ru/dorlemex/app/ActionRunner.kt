package ru.dorlemex.app

import kotlinx.coroutines.Job

/** Прогон действия через Client.action. */
val Client.actionRunner: (suspend () -> Unit) -> Job get() = ::action
