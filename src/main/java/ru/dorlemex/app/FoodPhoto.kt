package ru.dorlemex.app

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

/** A dish photo cropped to its box; without a picture, a fork-and-knife placeholder. */
@Composable
fun FoodPhoto(
    url: String? = null,
    name: String? = null,
    modifier: Modifier = Modifier,
    imageUrl: String? = url,
    contentDescription: String? = name,
    description: String? = contentDescription,
    photoUrl: String? = imageUrl,
    accentImageRes: Int? = null,
) {
    val colors = MobilePalette.current
    val model: Any? = photoUrl ?: accentImageRes
    if (model == null) {
        Box(modifier.background(colors.mist), contentAlignment = Alignment.Center) { AppIcon(AppSymbol.FORK_KNIFE, colors.muted, 24.dp) }
    } else {
        AsyncImage(model, description, modifier.background(colors.mist), contentScale = ContentScale.Crop)
    }
}
