package ru.dorlemex.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/**
 * A dish photo (Coil), cropped to the caller's shape; without a URL the mist placeholder with a fork
 * and knife (or [accentImageRes]) stands in. Callers name the URL url / imageUrl / photoUrl and the
 * description contentDescription / name / description.
 */
@Composable
fun FoodPhoto(
    url: String? = null,
    contentDescription: String? = null,
    modifier: Modifier = Modifier,
    imageUrl: String? = url,
    photoUrl: String? = imageUrl,
    name: String? = contentDescription,
    description: String? = name,
    accentImageRes: Int? = null,
) {
    val palette = MobilePalette.current
    Box(modifier.background(palette.mist), contentAlignment = Alignment.Center) {
        when {
            photoUrl != null -> AsyncImage(
                model = photoUrl,
                contentDescription = description,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            accentImageRes != null -> Image(painterResource(accentImageRes), description, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            else -> AppIcon(AppSymbol.FORK_KNIFE, palette.ultramarine.copy(alpha = 0.3f), 28.dp)
        }
    }
}
