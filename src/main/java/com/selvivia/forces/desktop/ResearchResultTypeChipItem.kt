/*
 * Renders a horizontally scrolling row of filter chips, one per given result type, each labelled
 * with a fixed header and its count of matching results. The selected type lives in a caller-owned
 * MutableState, so this row and any code reading that state share one value.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.selvivia.forcescore.viewmodels.SearchResult
import com.selvivia.forcescore.viewmodels.SearchResultType

/**
 * Chips follow the order of resultTypes, and results only feed the counts, so a type with no
 * results still gets a chip.
 */
@Composable
internal fun ResearchResultTypeChipItem(selectedResultType: MutableState<SearchResultType?>,
                                       results: List<SearchResult>,
                                       resultTypes: List<SearchResultType>)
{
	// Clicking a chip writes its type into selectedResultType, and a chip is drawn selected when
	// that value equals its type; nothing here resets it to null.
	LazyRow {
		items(items = resultTypes) {
			type ->
			// Number of results of this type, shown next to the chip label
			val resultTypeCount = results.count { it.resultType == type }
			// Three Rule results give the label "Rules (3)", while zero gives plain "Rules" with
			// no suffix.
			FilterChip(label = {
							   Text(text = stringResource(id = when (type)
															   {
																   SearchResultType.Action -> R.string.research_result_header_actions
																   SearchResultType.Facet -> R.string.research_result_header_facet
																   SearchResultType.Objective -> R.string.research_result_header_objectives
																   SearchResultType.Force -> R.string.research_result_header_forces
																   SearchResultType.Rule -> R.string.research_result_header_rules
																   SearchResultType.MacroMechanicsDevelopment -> R.string.research_result_header_macro_development
																   SearchResultType.NanoMechanicsDevelopment -> R.string.research_result_header_nano_development
																   else -> error("Shouldn't ever happen, because these are the only values for type!")
															   }) +
								   (if (resultTypeCount > 0) " ($resultTypeCount)" else ""))
						   },
					   selected = selectedResultType.value == type,
					   onClick = { selectedResultType.value = type },
					   colors = FilterChipDefaults.filterChipColors(selectedContainerColor = MaterialTheme.colorScheme.primaryContainer))
		}
	}
}

/** The chip headers, under the resource names the chips were written with. */
@Suppress("ClassName")
private object R {
    /**
     * These are the chip header texts, and both the chip label's when and researchResultHeader map
     * types to them, so a new type needs a branch in each.
     */
    object string {
        const val research_result_header_actions = "Stratagems & Actions"
        const val research_result_header_facet = "Profiles"
        const val research_result_header_objectives = "Objectives"
        const val research_result_header_forces = "Units"
        const val research_result_header_rules = "Rules"
        const val research_result_header_macro_development = "Force Organisation"
        const val research_result_header_nano_development = "Upgrades"
    }
}

/**
 * Returns the id unchanged, so the constant itself becomes the label text.
 */
private fun stringResource(id: String): String = id

/** A result type's chip header, for the result rows. */
internal fun researchResultHeader(type: SearchResultType): String = when (type) {
    SearchResultType.Action -> R.string.research_result_header_actions
    SearchResultType.Facet -> R.string.research_result_header_facet
    SearchResultType.Objective -> R.string.research_result_header_objectives
    SearchResultType.Force -> R.string.research_result_header_forces
    SearchResultType.Rule -> R.string.research_result_header_rules
    SearchResultType.MacroMechanicsDevelopment -> R.string.research_result_header_macro_development
    SearchResultType.NanoMechanicsDevelopment -> R.string.research_result_header_nano_development
}
