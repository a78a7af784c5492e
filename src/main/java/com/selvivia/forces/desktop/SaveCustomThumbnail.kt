/*
 * Replaces a unit's stored thumbnail with an image the user picked from disk. The image is resized
 * on the IO dispatcher. Any existing thumbnail for the same unit name and game system is deleted
 * before the new one is saved. Every failure is caught and printed to standard error, so callers
 * never see an exception.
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

/**
 * dir and file are joined without a separator, so dir must already end with one.
 */
internal suspend fun saveCustomThumbnail(
    thumbnailRepository: UnitThumbnailRepository,
    unit: GenericUnit,
    dir: String,
    file: String,
    thumbnailRefreshKey: MutableIntState,
) {
    try {
        val resizedData = withContext(Dispatchers.IO) {
            resizeImageToThumbnail(File(dir + file))
        }
        // Replace any thumbnail already stored for this unit
        thumbnailRepository.getThumbnail(unit.name, unit.gameSystem.name)
            ?.let { thumbnailRepository.deleteThumbnail(it.id) }
        val normalizedName = UnitThumbnail.normalizeName(unit.name)
        // The record is saved as FOUND, with no URL and no fetch attempt, because its bytes come
        // straight from the local file.
        val thumbnail = UnitThumbnail(
            id = UUIDGenerator.generateId(),
            unitName = unit.name,
            normalizedName = normalizedName,
            gameSystemId = unit.gameSystem.name,
            imageUrl = null,
            imageData = resizedData,
            dateAdded = System.currentTimeMillis(),
            lastFetchAttempt = null,
            fetchStatus = ThumbnailStatus.FOUND,
            hasCustomImage = true,
        )
        thumbnailRepository.saveThumbnail(thumbnail)
        // The counter changes only after a successful save, for example from 3 to 4, so readers of
        // this state can reload the image.
        thumbnailRefreshKey.intValue = thumbnailRefreshKey.intValue + 1
        desktopLogEvent("unit_thumbnail_selected", mapOf("source" to "local_file"))
    } catch (e: Exception) {
        System.err.println("Failed to set custom thumbnail: ${e.message}")
    }
}
