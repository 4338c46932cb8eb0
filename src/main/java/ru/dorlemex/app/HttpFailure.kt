package ru.dorlemex.app

/** Ошибка ответа сервера с кодом статуса. */
class HttpFailure(val status: Int, message: String) : Exception(message) {
    /** The refusal's code, the text before the first ':' ("NO_TICKETS: …"); null without one. */
    val code: String? get() = message?.substringBefore(':', "")?.ifEmpty { null }
}
