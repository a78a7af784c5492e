/*
 * Holds the fixed pieces of the desktop meta screen as shared composable lambdas: back, sort,
 * region-filter and close icons, two Retry labels, two "Most Common Units" list headers and a
 * Forces Pro upsell panel. Each value is built once, when the object is first used, by passing a
 * lambda through a composableLambdaInstance overload that hands it straight back. Lambdas without
 * a receiver go as trailing lambdas to the Any overload and are cast to their type. Receiver
 * lambdas go as `block =` to a typed overload and keep their type.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Public
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource

import forces.desktopapp.generated.resources.Res as DesktopRes
import forces.desktopapp.generated.resources.symbol_tag_24
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_close_24

// Shared composable lambdas used by the desktop meta screen.
internal object `ComposableSingletons$DesktopMetaScreenKt` {

/**
 * Each value wraps a lambda that captures nothing, so one shared instance serves every call site,
 * and tracked = false because there is no captured state to follow. Each key must stay unique
 * among these entries.
 */
internal val backIcon: @Composable () -> Unit = composableLambdaInstance(
  key = -17455645,
  tracked = false
) @Composable { 
  // The icon has no text beside it, so "Back" is what accessibility services announce for it.
  Icon(
    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
    contentDescription = "Back"
  )
} as @Composable () -> Unit

internal val armyUnitsSortIcon: @Composable () -> Unit = composableLambdaInstance(
  key = 539097926,
  tracked = false
) @Composable { 
  Icon(
    imageVector = Icons.AutoMirrored.Filled.Sort,
    contentDescription = "Sort units"
  )
} as @Composable () -> Unit

/**
 * Same icon and label as armyUnitsSortIcon, but a separate instance under its own key, so either
 * can change without touching the other.
 */
internal val topUnitsSortIcon: @Composable () -> Unit = composableLambdaInstance(
  key = -1203125915,
  tracked = false
) @Composable { 
  Icon(
    imageVector = Icons.AutoMirrored.Filled.Sort,
    contentDescription = "Sort units"
  )
} as @Composable () -> Unit

/**
 * Reuses the Public globe vector that metaProUpsell and armyUnitsHeader also draw; here it gets a
 * description, while those two pass null.
 */
internal val regionFilterIcon: @Composable () -> Unit = composableLambdaInstance(
  key = 1349617540,
  tracked = false
) @Composable { 
  Icon(
    imageVector = Icons.Filled.Public,
    contentDescription = "Filter by region"
  )
} as @Composable () -> Unit

/**
 * Naming `block =` with an anonymous RowScope function selects the rowLambdaInstance overload,
 * which returns the lambda with its receiver type, so no cast is needed.
 */
internal val retryLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
  key = -1244149676,
  tracked = false,
  block = @Composable fun RowScope.() { 
    Text("Retry")
  }
)

/**
 * The body never uses the ColumnScope receiver; it lays out its own Column inside.
 */
internal val metaProUpsell: @Composable ColumnScope.() -> Unit = composableLambdaInstance(
  key = 676629736,
  tracked = false,
  block = @Composable fun ColumnScope.() { 
    // This gives 24.dp padding on every side, centred children and 12.dp between each of them:
    // icon, title, blurb, divider, feature list, divider, footer.
    Column(modifier = Modifier.padding(24.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
          verticalArrangement = Arrangement.spacedBy(12.dp)) {
      // The 40.dp globe is decorative, with a null description because the title below carries the
      // meaning.
      Icon(imageVector = Icons.Filled.Public, contentDescription = null,
            modifier = Modifier.size(40.dp), tint = MaterialTheme.colorScheme.primary)
      Text("Forces Pro", style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold)
      // textAlign Center keeps wrapped lines centred; horizontalAlignment only centres the Text
      // box, not the lines inside it.
      Text("Unlock real meta data — faction breakdowns, most-used units, and detailed reports.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium)
      HorizontalDivider()
      // fillMaxWidth with Alignment.Start left-aligns the feature rows across the panel's width.
      // Without it, this column would shrink to its widest row and the outer column would centre
      // it as a block.
      Column(modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Four feature lines, each a plain string handed to ProFeatureRow, in display order.
        ProFeatureRow("Live faction popularity breakdowns")
        ProFeatureRow("Army drill-down: most common units")
        ProFeatureRow("Region filter (UK, US, AU, CA…)")
        ProFeatureRow("Detailed meta reports")
      }
      HorizontalDivider()
      Text("Subscribe to Forces Pro in Settings to unlock Meta and more.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall)
    }
  }
)

internal val closeIcon: @Composable () -> Unit = composableLambdaInstance(
  key = -1127934383,
  tracked = false
) @Composable { 
  // This icon is drawn from the core module's resources as a painter rather than a vector, sized
  // to 18.dp instead of Icon's usual 24.dp and tinted primary.
  Icon(
    painter = painterResource(Res.drawable.symbol_close_24),
    contentDescription = "Close",
    modifier = Modifier.size(18.dp),
    tint = MaterialTheme.colorScheme.primary
  )
} as @Composable () -> Unit

/**
 * The LazyItemScope receiver lets this be passed as one lazy-list item's content, and the
 * itemLambdaInstance overload keeps that type.
 */
internal val armyUnitsHeader: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
  key = -1108793677,
  tracked = false,
  block = @Composable fun LazyItemScope.() { 
    // There is 8.dp between icon and title, and 8.dp below the row.
    Row(verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(8.dp),
          modifier = Modifier.padding(bottom = 8.dp)) {
      Icon(imageVector = Icons.Filled.Public, contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant)
      Text("Most Common Units",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    HorizontalDivider()
  }
)

/**
 * Same content as retryLabel under a different key. The RowScope receiver lets it fill a
 * button's content slot.
 */
internal val detailRetryLabel: @Composable RowScope.() -> Unit = composableLambdaInstance(
  key = -1975227582,
  tracked = false,
  block = @Composable fun RowScope.() { 
    Text("Retry")
  }
)

/**
 * This header differs from the one in armyUnitsHeader: it uses a tag icon, the outline colour,
 * 16.dp side insets and a divider inset by the same 16.dp.
 */
internal val topUnitsHeader: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
  key = 546618781,
  tracked = false,
  block = @Composable fun LazyItemScope.() { 
    // The padding is uneven: 12.dp above and 4.dp below the row, with 6.dp between the 16.dp icon
    // and its label.
    Row(verticalAlignment = Alignment.CenterVertically,
          horizontalArrangement = Arrangement.spacedBy(6.dp),
          modifier = Modifier.padding(start = 16.dp, top = 12.dp,
            end = 16.dp, bottom = 4.dp)) {
      // DesktopRes is the desktop module's generated Res under an alias, because the core module's
      // Res is imported under that plain name in this same file.
      Icon(painter = painterResource(DesktopRes.drawable.symbol_tag_24),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = MaterialTheme.colorScheme.outline)
      Text("Most Common Units",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.outline)
    }
    HorizontalDivider(modifier = Modifier.padding(horizontal = 16.dp))
  }
)
}

/**
 * Hands back [block]. The runtime's shared lambda instances fail the cast to the receiver lambda types
 * above, so those (passed as `block =`) come through the typed overloads below and need no cast.
 */
@Suppress("UNUSED_PARAMETER")
private fun composableLambdaInstance(key: Int, tracked: Boolean, block: Any): Any = block

/**
 * The three typed overloads differ only in the lambda's receiver, which erases to the same JVM
 * function type, so each needs its own JvmName. Because the defaulted `named` parameter comes
 * last, a trailing lambda cannot bind to `block` here, and only `block =` calls reach these
 * overloads.
 */
@JvmName("rowLambdaInstance")
@Suppress("UNUSED_PARAMETER")
private fun composableLambdaInstance(key: Int, tracked: Boolean, block: @Composable RowScope.() -> Unit, named: Unit = Unit) = block

/**
 * This overload returns block typed as ColumnScope content, which matches metaProUpsell's declared
 * type.
 */
@JvmName("columnLambdaInstance")
@Suppress("UNUSED_PARAMETER")
private fun composableLambdaInstance(key: Int, tracked: Boolean, block: @Composable ColumnScope.() -> Unit, named: Unit = Unit) = block

/**
 * This overload serves armyUnitsHeader and topUnitsHeader, whose anonymous functions take a
 * LazyItemScope receiver.
 */
@JvmName("itemLambdaInstance")
@Suppress("UNUSED_PARAMETER")
private fun composableLambdaInstance(key: Int, tracked: Boolean, block: @Composable LazyItemScope.() -> Unit, named: Unit = Unit) = block
