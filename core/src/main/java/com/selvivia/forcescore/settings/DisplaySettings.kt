package com.selvivia.forcescore.settings

import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape

/** The outline of unit thumbnails and faction badges; settings store the constant's name. */
enum class ThumbnailShape { Circle, Rounded, Square }

fun ThumbnailShape.toComposeShape(): Shape = when (this) {
    ThumbnailShape.Circle -> CircleShape
    ThumbnailShape.Rounded -> RoundedCornerShape(percent = 25)
    ThumbnailShape.Square -> RectangleShape
}

/** Thumbnail edge lengths in dp. */
enum class ThumbnailSize(val dp: Int) { Small(32), Medium(48), Large(72) }

/** How faction badges are drawn. Only [free] styles are open without Pro. */
enum class FactionBadgeStyle(val free: Boolean) {
    Solid(free = true),
    Gradient(free = false),
    Outline(free = false),
    ;

    companion object {
        /** The stored style if the user may have it, else [Solid]; unknown names also give [Solid]. */
        fun effective(name: String, isPro: Boolean): FactionBadgeStyle =
            entries.firstOrNull { it.name == name }?.takeIf { isPro || it.free } ?: Solid
    }
}
