package ru.dorlemex.app

import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

suspend fun Client.loadMenuBanners(loadedBanners: Ref.ObjectRef<List<PromoBannerDto>>) {
    fun parse(raw: JsonElement): List<PromoBannerDto> {
        if (raw == JsonNull || raw !is JsonArray) return emptyList()
        return raw.mapNotNull { el ->
            runCatching { codec.decodeFromJsonElement(PromoBannerDto.serializer(), el) }.getOrNull()
        }
    }

    // An error from the fallback request is not caught here and reaches the caller.
    loadedBanners.element = try {
        val compact = api.call("banner/upcoming", auth = false)
        parse(compact)
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        // Откат на полный список баннеров
        parse(api.call("banner", auth = false))
    }
}
