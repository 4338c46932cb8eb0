package ru.dorlemex.app

import java.io.IOException

fun writeCatalogSnapshot(snapshot: CatalogSnapshot, client: Client) {
    val bytes = codec.encodeToString(CatalogSnapshot.serializer(), snapshot).toByteArray(Charsets.UTF_8)
    val stream = client.cacheFile.startWrite()
    try {
        stream.write(bytes)
        client.cacheFile.finishWrite(stream)
    } catch (e: IOException) {
        // The partial write is discarded and the error is not rethrown, so the caller never sees
        // it.
        client.cacheFile.failWrite(stream)
    }
}
