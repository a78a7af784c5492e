package com.selvivia.forcesmodels

/**
 * A game's notes may start with an emoji tag, written as "<tag> <body>". A tag is a leading word made
 * of symbols only (emoji with their joiners and selectors), so ordinary notes never lose a word.
 */
object EmojiTags {
    fun extractTag(notes: String?): String? =
        notes?.substringBefore(' ')?.takeIf { word -> word.isNotEmpty() && word.codePoints().allMatch(::isEmojiPart) && word.codePoints().anyMatch { Character.getType(it) == Character.OTHER_SYMBOL.toInt() } }

    fun stripTag(notes: String?): String {
        val tag = extractTag(notes) ?: return notes.orEmpty()
        return notes!!.removePrefix(tag).removePrefix(" ")
    }

    fun compose(tag: String?, body: String): String = when {
        tag.isNullOrEmpty() -> body
        body.isEmpty() -> tag
        else -> "$tag $body"
    }

    private fun isEmojiPart(cp: Int): Boolean = when (Character.getType(cp)) {
        Character.OTHER_SYMBOL.toInt(), Character.NON_SPACING_MARK.toInt(), Character.ENCLOSING_MARK.toInt(),
        Character.FORMAT.toInt(), Character.MODIFIER_SYMBOL.toInt(), Character.SURROGATE.toInt() -> true
        else -> cp in 0xFE00..0xFE0F
    }
}
