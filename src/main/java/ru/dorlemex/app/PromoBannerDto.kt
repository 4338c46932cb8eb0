/*
 * Derives display facts from a serializable promo banner: whether its end has passed, whether its
 * start lies ahead, an optional pre-start teaser label, a converted image URL and an uppercase
 * promo code parsed from its link.
 */
package ru.dorlemex.app

import android.net.Uri
import kotlinx.serialization.Serializable

@Serializable
data class PromoBannerDto(
    val id: String,
    val title: String? = null,
    val description: String? = null,
    val imageUrl: String? = null,
    val linkUrl: String? = null,
    val collectionId: String? = null,
    val collectionSlug: String? = null,
    val priority: Int = 0,
    val active: Boolean = true,
    val startsAtEpochMillis: Long? = null,
    val showBeforeStart: Boolean = false,
    val endsAtEpochMillis: Long? = null,
    val showCountdown: Boolean = false,
) {

    /**
     * An end equal to now already counts as expired; a null end never expires.
     */
    fun isExpired(now: Long = System.currentTimeMillis()): Boolean =
        endsAtEpochMillis != null && endsAtEpochMillis <= now

    fun isUpcoming(now: Long = System.currentTimeMillis()): Boolean =
        startsAtEpochMillis != null && startsAtEpochMillis > now

    /**
     * Null unless a start time exists and showBeforeStart is set; it does not check whether the
     * start is still ahead.
     */
    fun teaserLabel(now: Long): String? =
        startsAtEpochMillis?.takeIf { showBeforeStart }?.let { startsAt ->
            bannerTeaserLabel(startsAt, now)
        }

    val secureImageUrl: String?
        get() = imageUrl.toSecureResourceUrl()

    // Promo code from a link of the form "/?appPromo=CODE" or "https://<site>/?appPromo=CODE"
    val mobilePromoCode: String?
        get() {
            val rawUrl = linkUrl ?: return null
            val uri = Uri.parse(rawUrl)
            // Needs the literal "/?" prefix, so "?appPromo=X" or "/p?appPromo=X" are rejected.
            val relativeAfterBackendResolution = rawUrl.startsWith("/?") && uri.scheme == null && uri.encodedAuthority == null
            val absoluteBusinessCode = uri.scheme.equals("https", ignoreCase = true) &&
                uri.encodedAuthority.equals("shop.example", ignoreCase = true)
            if (!uri.isHierarchical || uri.path != "/" || !(relativeAfterBackendResolution || absoluteBusinessCode)) {
                return null
            }
            val parameterNames = uri.queryParameterNames
            // Any extra parameter rejects the link, e.g. "/?appPromo=A&x=1" gives null.
            if (parameterNames != setOf("appPromo")) return null
            // Repeated appPromo values make singleOrNull return null; a valid value such as
            // "spring_24" becomes "SPRING_24".
            val promoName = "appPromo".let(uri::getQueryParameters).singleOrNull()
                ?.takeIf { Regex("[A-Za-z0-9_-]{1,50}").matches(it) }
                ?: return null
            return promoName.uppercase()
        }
}
