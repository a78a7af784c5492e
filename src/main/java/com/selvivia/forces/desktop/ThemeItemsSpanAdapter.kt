/*
 * Turns a per-item span lambda into the index-based form a lazy grid calls, passing the scope
 * along with items at that index.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ThemeItemsSpanAdapter(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(thisScope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(thisScope, items[index])
}
