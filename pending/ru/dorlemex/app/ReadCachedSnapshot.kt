package ru.dorlemex.app

/**
 * Каталог прошлого сеанса из [Client.cacheFile]; null, если файл не удалось прочитать или разобрать.
 */
internal suspend fun Client.readCachedSnapshot(): CatalogSnapshot? = runCatching {
    // Any read or parse failure yields null instead of throwing, so a missing or broken cache
    // simply means no snapshot.
    codec.decodeFromString<CatalogSnapshot>(cacheFile.readFully().decodeToString())
}.getOrNull()
