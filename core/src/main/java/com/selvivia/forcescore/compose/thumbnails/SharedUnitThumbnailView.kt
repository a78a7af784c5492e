/*
 * Draws a unit's thumbnail as a box of the chosen ThumbnailSize clipped to a shape. When the bytes
 * decode it shows the picture, cropped to fill the box; otherwise it shows initials on the
 * scheme's secondary container colour. The file also declares a composition local for an optional
 * UnitThumbnailRepository, which defaults to null.
 */
package com.selvivia.forcescore.compose.thumbnails

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.selvivia.forcescore.settings.ThumbnailSize
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import org.jetbrains.compose.resources.decodeToImageBitmap

/** Where unit pictures come from for the views below it; null shows initials only. */
val LocalUnitThumbnailRepository = staticCompositionLocalOf<UnitThumbnailRepository?> { null }

/**
 * A unit's picture from [thumbnailData], clipped to [shape]; without a readable picture, the
 * unit's initials. Callers name the size [size] or [thumbnailSize].
 */
@Composable
fun SharedUnitThumbnailView(
    thumbnailData: ByteArray?,
    unitName: String,
    size: ThumbnailSize = ThumbnailSize.Small,
    thumbnailSize: ThumbnailSize = size,
    shape: Shape = CircleShape,
    modifier: Modifier = Modifier,
) {
    // Decoding runs again only when a different array is passed, since remember compares its key.
    // A decode that throws yields null, so unreadable bytes fall back to initials instead of
    // failing composition.
    val image = remember(thumbnailData) { thumbnailData?.let { runCatching { it.decodeToImageBitmap() }.getOrNull() } }
    // thumbnailSize defaults to size, so an explicit thumbnailSize wins. Its dp value sets both
    // the box and the font size below.
    val box = modifier.size(thumbnailSize.dp.dp).clip(shape)
    if (image != null) {
        Image(image, contentDescription = unitName, modifier = box, contentScale = ContentScale.Crop)
    } else {
        Box(box.background(MaterialTheme.colorScheme.secondaryContainer), contentAlignment = Alignment.Center) {
            // Initials are the first letter of up to two words split on single spaces, with empty
            // pieces dropped: "blue  squad alpha" gives "BS", and a blank name gives empty text.
            // The font is 36% of the size's dp, so a size of 40 gives 14.4sp.
            Text(
                text = unitName.split(' ').filter { it.isNotBlank() }.take(2).joinToString("") { it.take(1).uppercase() },
                fontSize = (thumbnailSize.dp * 0.36f).sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
    }
}
