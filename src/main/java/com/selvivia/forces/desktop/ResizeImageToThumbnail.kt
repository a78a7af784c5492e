package com.selvivia.forces.desktop

import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO

/** Longest side of a stored thumbnail, in pixels. */
private const val THUMBNAIL_SIZE = 256

/** The image in [file] scaled to fit [THUMBNAIL_SIZE] (never enlarged), as PNG bytes. */
internal fun resizeImageToThumbnail(file: File): ByteArray {
    val source = ImageIO.read(file) ?: throw IOException("Not an image: ${file.name}")
    val scale = minOf(1.0, THUMBNAIL_SIZE.toDouble() / maxOf(source.width, source.height))
    val width = (source.width * scale).toInt().coerceAtLeast(1)
    val height = (source.height * scale).toInt().coerceAtLeast(1)
    val scaled = BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB)
    scaled.createGraphics().apply {
        setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        drawImage(source, 0, 0, width, height, null)
        dispose()
    }
    return ByteArrayOutputStream().also { ImageIO.write(scaled, "png", it) }.toByteArray()
}
