package com.selvivia.forces.desktop

import com.selvivia.forcescore.appdatabase.games.GamesRepository

/**
 * Suspend reference to [GamesRepository.photoBytes], resolving a photo id to its bytes.
 */
internal class PhotoBytesReference(
    private val gamesRepository: GamesRepository,
) : suspend (Long) -> ByteArray? {
    /**
     * Whatever photoBytes returns, including null, reaches the caller unchanged.
     */
    override suspend fun invoke(id: Long): ByteArray? = gamesRepository.photoBytes(id)
}
