package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.helpers.NameGeneratorHelper

/**
 * Sealed, so a when over the steps must cover every case listed here.
 */
sealed interface MenuStep {
    /** Root menu. */
    data object Root : MenuStep
    /** Sub-page for picking a tag. */
    data object TagPicker : MenuStep
    /** Sub-page for picking a name category. */
    data object CategoryPicker : MenuStep
    /** Sub-page for picking a gender within the chosen category. */
    data class GenderPicker(val category: NameGeneratorHelper.NameCategory) : MenuStep
    data object WebSearchPicker : MenuStep
    data object AIPicker : MenuStep
}
