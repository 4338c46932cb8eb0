package ru.dorlemex.app

/** Ошибка ответа сервера с кодом статуса. */
class HttpFailure(val status: Int, message: String) : Exception(message)
