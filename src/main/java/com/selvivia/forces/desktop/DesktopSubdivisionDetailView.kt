/*
 * Renders the detail pane for one subdivision as a single lazily scrolled list: a header card,
 * then every top-level selection with its nested children, then the subdivision's non-hidden
 * rules. The entry composable builds the list items. It hands the header to
 * SubdivisionDetailHeader and each selection tree to DesktopGenericSelectionRow, which calls
 * itself once per child at one level deeper. The same abilityTextLineLimit is passed down to every
 * SharedExpandableText, so rule and ability bodies share one line limit. A caller can pass its own
 * LazyListState to keep or drive the scroll position.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Flag
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.components.SharedExpandableText
import com.selvivia.forcescore.compose.forcelist.SharedPrimaryCostPill
import com.selvivia.forcescore.compose.forcelist.SharedTertiaryCostPill
import com.selvivia.forcesmodels.SelectionInterface
import com.selvivia.forcesmodels.SubdivisionInterface

/**
 * Renders a subdivision's header (type, primary cost, name, subfaction, tertiary
 * cost), its top-level selections, and its visible rules.
 */
@Composable
fun DesktopSubdivisionDetailView(
    subdivision: SubdivisionInterface,
    abilityTextLineLimit: Int = 0,
    lazyListState: LazyListState = rememberLazyListState(),
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier = modifier.fillMaxSize(), state = lazyListState) {
        // The header item has no key, so it is identified by position; it is always the first
        // item.
        item { SubdivisionDetailHeader(subdivision) }

        if (subdivision.selections.isNotEmpty()) {
            // All selections, nested children included, sit inside this one item keyed
            // "selections", so the whole tree is composed at once rather than lazily per
            // selection; with no selections the item is left out.
            item(key = "selections") {
                Column(modifier = Modifier.fillMaxWidth()) {
                    subdivision.selections.forEach { sel ->
                        DesktopGenericSelectionRow(sel, abilityTextLineLimit)
                    }
                }
            }
        }

        // Hidden rules are dropped before indexing, so the index used in the keys below counts
        // only visible rules.
        val visibleRules = subdivision.rules.filter { !it.isHidden }
        if (visibleRules.isNotEmpty()) {
            // Keys join position and name, e.g. the second visible rule named Armour gets
            // "rule_1_Armour", so two rules with the same name still get distinct keys.
            visibleRules.forEachIndexed { index, rule ->
                item(key = "rule_${index}_${rule.name}") {
                    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                        Text(
                            text = rule.name,
                            color = MaterialTheme.colorScheme.primary,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.padding(bottom = 4.dp)
                        )
                        SharedExpandableText(
                            text = rule.value,
                            lineLimit = abilityTextLineLimit,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.tertiary,
                        )
                    }
                    // The divider is inset by 16dp so it starts where the rule text starts.
                    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.25f), modifier = Modifier.padding(start = 16.dp))
                }
            }
        }
    }
}

// A selection with its abilities and visible rules, followed by its child selections indented by depth
@Composable
private fun DesktopGenericSelectionRow(
    selection: SelectionInterface,
    abilityTextLineLimit: Int,
    depth: Int = 0
) {
    // Indentation grows 12dp per nesting level: depth 0 starts at 16dp, depth 1 at 28dp, depth 2
    // at 40dp.
    val startPad = (16 + depth * 12).dp
    Column(modifier = Modifier.fillMaxWidth().padding(start = startPad, end = 16.dp, top = 6.dp, bottom = 2.dp)) {
        Text(
            text = selection.name,
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )

        // An ability's heading is skipped when its name equals the selection name, so the title is
        // not shown twice, but its body text is always shown.
        selection.abilities.forEach { ability ->
            if (ability.name != selection.name) {
                Text(
                    text = ability.name,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall,
                    modifier = Modifier.padding(top = 4.dp)
                )
            }
            SharedExpandableText(
                text = ability.value,
                lineLimit = abilityTextLineLimit,
                modifier = Modifier.padding(vertical = 2.dp),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.tertiary,
            )
        }

        // Rules follow the same heading rule as abilities, except that a hidden rule is skipped
        // entirely, heading and body.
        selection.rules.forEach { rule ->
            if (!rule.isHidden) {
                if (rule.name != selection.name) {
                    Text(
                        text = rule.name,
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall,
                        modifier = Modifier.padding(top = 4.dp)
                    )
                }
                SharedExpandableText(
                    text = rule.value,
                    lineLimit = abilityTextLineLimit,
                    modifier = Modifier.padding(vertical = 2.dp),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.tertiary,
                )
            }
        }
    }

    // Children are composed after the Column, not inside it, so each child's start padding is
    // measured from the row edge and is not added to the parent's padding. The recursion follows
    // the selection tree down to its leaves.
    selection.selections.forEach { child ->
        DesktopGenericSelectionRow(child, abilityTextLineLimit, depth + 1)
    }
    // This divider comes after all descendants and is inset to this selection's own indent, so it
    // closes the selection's whole subtree.
    HorizontalDivider(color = MaterialTheme.colorScheme.outline.copy(alpha = 0.15f), modifier = Modifier.padding(start = startPad))
}

/**
 * Header card, top to bottom: the type, the primary cost pill beside the effective name, an
 * optional subfaction row, and an optional tertiary cost pill.
 */
@Composable
private fun SubdivisionDetailHeader(subdivision: SubdivisionInterface) {
    Card(
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant),
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
            Text(
                text = subdivision.type,
                color = MaterialTheme.colorScheme.onSurface,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyLarge,
            )
            Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                SharedPrimaryCostPill(cost = subdivision.primaryCost)
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = subdivision.effectiveName,
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }

            // The subfaction row appears only when subfactionDisplayName() returns non-null; the
            // flag icon has a null contentDescription, so accessibility services treat it as
            // decorative and read only the text.
            subdivision.subfactionDisplayName()?.let { sub ->
                Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Outlined.Flag,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(end = 4.dp).size(14.dp)
                    )
                    Text(
                        text = sub,
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            val tertiary = subdivision.tertiaryCost
            // The tertiary pill is shown only for a non-null, non-empty value other than "0"; this
            // is a string comparison, so "0" hides it while "00" would still show it.
            if (tertiary != null && tertiary.isNotEmpty() && tertiary != "0") {
                // The spacer is added only together with the pill, so no gap is left when the pill
                // is hidden.
                Spacer(modifier = Modifier.height(4.dp))
                SharedTertiaryCostPill(cost = tertiary)
            }
        }
    }
}
