/*
 * Draws one force row of a lazy list: it casts the item at the index to ForceVO, builds an
 * optional theme from a snippet looked up by trimmed catalogue name, and remembers a click action
 * before handing all of it to DesktopForceRow.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Shape
import com.selvivia.bsparse.vo.ForceVO
import com.selvivia.forcescore.compose.SnippetTheme
import com.selvivia.forcescore.helpers.UselessKnowledgeHelper

class DesktopForceMakeupItemContent(
    private val items: List<Any>,
    private val uselessKnowledgeHelper: UselessKnowledgeHelper,
    private val shape: Shape,
    private val viewModel: DesktopForceMakeupViewModel,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // An item at this index that is not a ForceVO throws ClassCastException, and an
        // out-of-range index throws IndexOutOfBoundsException.
        val force = items[index] as ForceVO
        val snippet = uselessKnowledgeHelper.snippet(force.catalogueName.trim())
        // If the lookup returns null, snippetTheme stays null and the row gets no theme.
        val snippetTheme = snippet?.let {
            SnippetTheme(
                snippet = it.body,
                backgroundColor = it.backgroundColor,
                forgroundColor = it.foregroundColor,
                imageResourceName = it.imageResourceName,
            )
        }
        // Keyed on viewModel and force, so recompositions reuse one action instance until either
        // key changes.
        val clickAction = remember(viewModel, force) {
            DesktopForceMakeupClickAction(viewModel, force)
        }
        DesktopForceRow(
            force = force,
            snippetTheme = snippetTheme,
            shape = shape,
            clickAction = clickAction,
        )
    }
}
