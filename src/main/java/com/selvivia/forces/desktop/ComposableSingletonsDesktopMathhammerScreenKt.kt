/*
 * Composable UI fragments are held as vals of a Kotlin object, so each lambda is created once when
 * the object initializes and the same instance is reused on every call. Most are one-line range
 * labels in the labelSmall style; one builds a centered upsell card with an icon, a title, feature
 * rows and a closing hint. None holds state. Each reads MaterialTheme when it runs, so it must be
 * invoked inside a composition.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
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
import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_bar_chart_24
import org.jetbrains.compose.resources.painterResource

// Composable lambdas shared by the desktop Mathhammer screen.
@Suppress("ktlint", "detekt", "warnings")
object ComposableSingletonsDesktopMathhammerScreenKt {
  /**
   * Same text and style as halfDistanceLabelCopy, but the two are separate lambdas, so editing one
   * leaves the other unchanged.
   */
  internal val halfDistanceLabel: @Composable () -> Unit = {
      Text(
          text = "Target at Half Distance",
          style = MaterialTheme.typography.labelSmall,
      )
  }

  /**
   * Plain range label using the same labelSmall style as the Short and Long labels below.
   */
  internal val mediumRangeLabel: @Composable () -> Unit = {
      Text(
          text = "Medium",
          style = MaterialTheme.typography.labelSmall,
      )
  }

  /**
   * The ColumnScope receiver means this can only be invoked where a ColumnScope is in scope, such
   * as inside a Column's content.
   */
  internal val mathhammerProUpsell: @Composable ColumnScope.() -> Unit = {
      Column(
          modifier = Modifier.padding(24.dp),
          verticalArrangement = Arrangement.spacedBy(12.dp),
          horizontalAlignment = Alignment.CenterHorizontally,
      ) {
          // A null contentDescription marks the icon as decorative for accessibility; it is drawn
          // at 40dp and tinted with the theme's primary color.
          Icon(
              painter = painterResource(Res.drawable.symbol_bar_chart_24),
              contentDescription = null,
              modifier = Modifier.size(40.dp),
              tint = MaterialTheme.colorScheme.primary,
          )
          Text(
              text = "Forces Pro",
              style = MaterialTheme.typography.titleLarge,
              fontWeight = FontWeight.Bold,
          )
          Text(
              text = "Unlock Mathhammer \u2014 simulate weapon performance, use preset defenders, and compare results side-by-side.",
              style = MaterialTheme.typography.bodyMedium,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              textAlign = TextAlign.Center,
          )
          HorizontalDivider()
          // fillMaxWidth makes this inner column span the card's width, so the outer
          // CenterHorizontally alignment does not shrink it to the widest row.
          Column(
              modifier = Modifier.fillMaxWidth(),
              verticalArrangement = Arrangement.spacedBy(6.dp),
          ) {
              // Each call adds one feature line, spaced 6dp from the next.
              MathhammerProFeatureRow("Full weapon damage simulation (5,000 runs)")
              MathhammerProFeatureRow("Supported: 40K, AoS, HH, Kill Team, Warcry, Aeronautica")
              MathhammerProFeatureRow("Defender presets (Intercessor, Daemon, Ork\u2026)")
          }
          HorizontalDivider()
          Text(
              text = "Subscribe to Forces Pro in Settings to unlock Mathhammer and more.",
              style = MaterialTheme.typography.bodySmall,
              color = MaterialTheme.colorScheme.onSurfaceVariant,
              textAlign = TextAlign.Center,
          )
      }
  }

  internal val halfDistanceLabelCopy: @Composable () -> Unit = {
      Text(
          text = "Target at Half Distance",
          style = MaterialTheme.typography.labelSmall,
      )
  }

  /**
   * The Short and Long labels differ from Medium only in their text.
   */
  internal val shortRangeLabel: @Composable () -> Unit = {
      Text(
          text = "Short",
          style = MaterialTheme.typography.labelSmall,
      )
  }

  internal val longRangeLabel: @Composable () -> Unit = {
      Text(
          text = "Long",
          style = MaterialTheme.typography.labelSmall,
      )
  }
}
