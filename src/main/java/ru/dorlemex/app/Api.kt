/*
 * Talks to the shop's JSON backend over HttpURLConnection and keeps the customer session on the
 * device. Tokens and the device secret sit in encrypted preferences, and non-secret data sits in a
 * plain preferences file, which a one-time migration fills at construction. sendEnvelope makes one
 * blocking request and unwraps the result/description/object reply. callEnvelope runs it on the IO
 * dispatcher and, on a 401, refreshes the token pair under a mutex and retries once. call, read
 * and list add success checks and decoding on top.
 */
package ru.dorlemex.app

import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import androidx.core.content.edit
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.serializer

/**
 * Extra server fields are ignored, nulls or unknown enum values fall back to property defaults,
 * and when encoding, null properties are omitted and defaults are written.
 */
val codec = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
    explicitNulls = false
    encodeDefaults = true
}

/** JsonObject из пар ключ-значение; null-значения отбрасываются. */
fun fields(vararg pairs: Pair<String, Any?>): JsonObject = buildJsonObject {
    // Booleans and numbers become JSON primitives; any other value is sent as the string from its
    // toString().
    pairs.forEach { (key, value) ->
        if (value != null) {
            when (value) {
                is Boolean -> put(key, value)
                is Number -> put(key, value)
                else -> put(key, value.toString())
            }
        }
    }
}

/** Кодирует значение в сегмент пути. */
fun segment(value: String): String = Uri.encode(value)

/** Тот же сегмент пути для строки-получателя. */
@JvmName("segmentOf")
fun String.segment(): String = segment(this)

class Api(context: Context) {
    // Holds access, refresh, secret and device id, with keys and values encrypted under an
    // AES-256-GCM master key.
    val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "customer",
        MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    val cache: SharedPreferences = context.getSharedPreferences("customer_cache", Context.MODE_PRIVATE)

    // The also call binds to the fallback branch, so only a freshly generated id is written; a
    // stored id is reused and stays fixed across launches.
    val deviceId = prefs.getString("device", null) ?: UUID.randomUUID().toString().lowercase(Locale.ROOT)
        .also { prefs.edit().putString("device", it).apply() }
    // Falls back to 1.0.0 when the package lookup throws or its version name does not survive
    // nilIfBlank.
    val appVersion =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull()
            ?.nilIfBlank() ?: "1.0.0"
    // Example: " Maker " and "M1" trim to "Maker M1"; if both trim to the same text it appears
    // once, and two blanks give "Android".
    val deviceName = listOf(Build.MANUFACTURER, Build.MODEL)
        .map { it.trim() }
        .filter { it.isNotEmpty() }
        .distinct()
        .joinToString(" ")
        .ifEmpty { "Android" }

    // Must stay below prefs and cache, since initializers run in declaration order and the
    // migration reads both.
    init {
        migrateLegacyCache()
    }

    internal val lock = Mutex()

    val signedIn get() = !prefs.getString("access", null).isNullOrBlank()
    // True when no access token is stored but a device secret is, as after clear(false), which
    // keeps the secret.
    val canRestoreByDevice get() = !signedIn && !prefs.getString("secret", null).isNullOrBlank()

    // Moves non-secret keys from the encrypted store into the plain cache, once.
    private fun migrateLegacyCache() {
        // The flag lives in the plain cache, so the migration runs once unless that file is wiped.
        if (cache.getBoolean("migrated_v2", false)) return
        val cacheKeys = listOf("point", "cart", "orders", "promo", "welcomePin", "pendingKey", "pendingBody")
        val appKeys = listOf("promoPush", "onboarded")
        val cacheEditor = cache.edit()
        val prefsEditor = prefs.edit()
        // A key moves only when the cache lacks it and the encrypted store has it, so a value
        // already in the cache wins and the old copy is left alone.
        cacheKeys.forEach { key ->
            if (!cache.contains(key) && prefs.contains(key)) {
                prefs.getString(key, null)?.let { cacheEditor.putString(key, it) }
                prefsEditor.remove(key)
            }
        }
        appKeys.forEach { key ->
            if (!cache.contains(key) && prefs.contains(key)) {
                cacheEditor.putBoolean(key, prefs.getBoolean(key, false))
                prefsEditor.remove(key)
            }
        }
        cacheEditor.putBoolean("migrated_v2", true).apply()
        prefsEditor.apply()
    }

    // Extra pairs come after the fixed ones and replace them on a matching key, since the JSON
    // builder overwrites; null extras are dropped by fields.
    fun device(vararg extra: Pair<String, Any?>) = fields(
        "deviceId" to deviceId,
        "platform" to "ANDROID",
        "deviceName" to deviceName,
        "appVersion" to appVersion,
        *extra,
    )

    // A null deviceSecret leaves any earlier secret in place.
    fun save(session: AuthSessionPayloadDto) {
        prefs.edit {
            putString("access", session.accessToken)
            putString("refresh", session.refreshToken)
            session.deviceSecret?.let { putString("secret", it) }
        }
    }

    fun clear(forget: Boolean) = prefs.edit {
        remove("access")
        remove("refresh")
        if (forget) remove("secret")
    }

    internal fun sendEnvelope(path: String, method: String, body: JsonElement?, token: String?): ApiEnvelope {
        // The test base from the build setting wins when set; blank keeps the shop's server.
        val url = URL(BuildConfig.FLOWFOOD_TEST_API_BASE.ifBlank { "https://shop-api.example:8443/api/v1/" } + path)
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.apply {
                requestMethod = method
                // Redirects are not followed, so a 3xx reply is read from the error stream and
                // thrown as HttpFailure.
                instanceFollowRedirects = false
                connectTimeout = 15000
                readTimeout = 20000
                setRequestProperty("X-Device-Id", deviceId)
                setRequestProperty("X-Client-Platform", "ANDROID")
                setRequestProperty("Accept", "application/json")
                token?.let { setRequestProperty("Authorization", "Bearer $it") }
                body?.let {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { stream -> stream.write(it.toString().toByteArray(Charsets.UTF_8)) }
                }
            }
            val status = connection.responseCode
            // errorStream can be null; text is then empty and the thrown message falls back to one
            // naming the status.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            // A non-JSON or non-object body gives null here, so a 2xx reply with such a body gets
            // result ERROR and fails isSuccess.
            val parsed = runCatching { codec.parseToJsonElement(text).jsonObject }.getOrNull()
            val serverDescription = parsed?.get("description")?.jsonPrimitive?.contentOrNull
                ?: parsed?.get("message")?.jsonPrimitive?.contentOrNull
            if (status !in 200..299) throw HttpFailure(status, serverDescription ?: "Сервер вернул HTTP $status")
            return ApiEnvelope(
                result = parsed?.get("result")?.jsonPrimitive?.contentOrNull?.uppercase(Locale.ROOT) ?: "ERROR",
                description = serverDescription,
                data = parsed?.get("object") ?: JsonNull,
            )
        } finally {
            connection.disconnect()
        }
    }

    suspend fun callEnvelope(
        path: String,
        method: String = "GET",
        body: JsonElement? = null,
        auth: Boolean = false,
    ): ApiEnvelope = withContext(Dispatchers.IO) {
        // Captured before the request so the 401 handler can tell whether another call has since
        // replaced the token.
        val tokenAtStart = if (auth) prefs.getString("access", null) else null
        try {
            sendEnvelope(path, method, body, tokenAtStart)
        } catch (err: HttpFailure) {
            // Only a 401 on an authenticated call leads to a refresh; other exceptions propagate
            // unchanged.
            if (err.status != 401 || tokenAtStart == null) throw err
            // Refresh the session under the lock unless another call already rotated the token, then retry.
            lock.withLock {
                // Example: calls A and B both get a 401 with token T1; A refreshes to T2, then B
                // finds T2 here, skips the refresh and retries with T2.
                if (prefs.getString("access", null) == tokenAtStart) {
                    val refresh = prefs.getString("refresh", null)
                    if (refresh.isNullOrBlank()) {
                        clear(false)
                        throw err
                    }
                    val refreshEnvelope = try {
                        sendEnvelope(
                            "client/auth/refresh",
                            "POST",
                            fields(
                                "deviceId" to deviceId,
                                "refreshToken" to refresh
                            ),
                            null,
                        )
                    } catch (refreshError: HttpFailure) {
                        // Only a 401 or 403 from the refresh wipes the tokens; other failures
                        // leave them stored.
                        if (refreshError.status in listOf(401, 403)) clear(false)
                        throw refreshError
                    }
                    // A refresh counts only if it succeeds and returns both tokens; otherwise the
                    // tokens are cleared, the secret is kept and the original 401 is rethrown.
                    val session = refreshEnvelope.data as? JsonObject
                    if (!refreshEnvelope.isSuccess || session == null) {
                        clear(false)
                        throw err
                    }
                    val access = session["accessToken"]?.jsonPrimitive?.contentOrNull
                    val rotated = session["refreshToken"]?.jsonPrimitive?.contentOrNull
                    if (access.isNullOrBlank()) {
                        clear(false)
                        throw err
                    }
                    if (rotated.isNullOrBlank()) {
                        clear(false)
                        throw err
                    }
                    prefs.edit().putString("access", access).putString("refresh", rotated).apply()
                }
            }
            // Null when another caller cleared the session meanwhile, so the original 401 is
            // thrown; the retry runs outside the lock and only once.
            val renewed = prefs.getString("access", null) ?: throw err
            sendEnvelope(path, method, body, renewed)
        }
    }

    suspend fun call(
        path: String,
        method: String = "GET",
        body: JsonElement? = null,
        auth: Boolean = false,
    ): JsonElement {
        val envelope = callEnvelope(path, method, body, auth)
        // INFORMATION replies also pass, so their data is returned.
        if (!envelope.isSuccess) throw IllegalStateException(envelope.description ?: "Не удалось прочитать ответ сервера")
        return envelope.data
    }

    // Throws if the data does not match T, including JsonNull for a non-nullable T.
    suspend inline fun <reified T> read(path: String, auth: Boolean = false): T =
        call(path, auth = auth).let { codec.decodeFromJsonElement(codec.serializersModule.serializer<T>(), it) }

    // Elements that fail to decode are dropped, and a non-array reply gives an empty list without
    // an error.
    suspend inline fun <reified T : Any> list(path: String, auth: Boolean = false): List<T> =
        when (val value = call(path, auth = auth)) {
            is JsonArray -> value.mapNotNull {
                runCatching { codec.decodeFromJsonElement(codec.serializersModule.serializer<T>(), it) }.getOrNull()
            }
            else -> emptyList()
        }
}
