package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.helpers.NameGeneratorHelper

/**
 * Sealed, so a when over the steps must cover every case listed here.
 */
sealed interface MenuStep {
    data object Root : MenuStep
    data object TagPicker : MenuStep
    data object CategoryPicker : MenuStep
    data class GenderPicker(val category: NameGeneratorHelper.NameCategory) : MenuStep
    data object WebSearchPicker : MenuStep
    data object AIPicker : MenuStep
}
