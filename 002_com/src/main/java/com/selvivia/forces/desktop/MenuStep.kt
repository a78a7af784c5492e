package com.selvivia.forces.desktop

import com.selvivia.forcesmodels.helpers.NameGeneratorHelper

/**
 * Sealed, so a when over steps must handle every page; GenderPicker carries the category picked
 * before.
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
}
