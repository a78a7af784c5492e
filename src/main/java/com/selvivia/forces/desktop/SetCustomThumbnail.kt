/*
 * Replaces a unit's stored thumbnail with one built from a chosen image file. The image is resized
 * on the IO dispatcher, and the thumbnail found for the unit's name and game system, if any, is
 * deleted. A new record marked as found and custom is then saved, and a shared counter is bumped
 * so readers of it can reload. Any exception is printed to standard error and leaves the counter
 * unchanged.
 */
package com.selvivia.forces.desktop

import androidx.compose.runtime.MutableIntState
import com.selvivia.forcescore.thumbnails.ThumbnailStatus
import com.selvivia.forcescore.thumbnails.UnitThumbnail
import com.selvivia.forcescore.thumbnails.UnitThumbnailRepository
import com.selvivia.forcescore.utils.UUIDGenerator
import com.selvivia.forcesmodels.GenericUnit
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun setCustomThumbnail(
    thumbnailRepository: UnitThumbnailRepository,
    unit: GenericUnit,
    dir: String,
    file: String,
    thumbnailRefreshKey: MutableIntState
) {
    try {
        val imageData = withContext(Dispatchers.IO) {
            // The path is plain concatenation, so dir must end with a separator, e.g. "/img/" plus
            // "a.png".
            resizeImageToThumbnail(File("$dir$file"))
        }
        val existing = thumbnailRepository.getThumbnail(unit.name, unit.gameSystem.name)
        existing?.let { thumbnailRepository.deleteThumbnail(it.id) }
        thumbnailRepository.saveThumbnail(
            UnitThumbnail(
                id = UUIDGenerator.generateId(),
                unitName = unit.name,
                normalizedName = UnitThumbnail.normalizeName(unit.name),
                gameSystemId = unit.gameSystem.name,
                imageUrl = null,
                imageData = imageData,
                dateAdded = System.currentTimeMillis(),
                null,
                fetchStatus = ThumbnailStatus.FOUND,
                hasCustomImage = true,
            )
        )
        thumbnailRefreshKey.intValue = thumbnailRefreshKey.intValue + 1
    } catch (e: Exception) {
        System.err.println("Failed to set custom thumbnail: ${e.message}")
    }
}
