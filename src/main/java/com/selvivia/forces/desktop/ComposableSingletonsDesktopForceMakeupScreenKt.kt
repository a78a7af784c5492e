/*
 * Provides reusable composable lambdas for the desktop force-makeup screen. These cover loading
 * and empty states for a lazy list, labels for Add, Next and Cancel buttons, standalone Remove and
 * Back icons, and clickable header cards for groups and bases. Each value is one lambda held in a
 * field of a single object, so every caller passes the same instance instead of building a new
 * lambda on each composition. The two card lambdas take a name, a count, an expanded flag and a
 * click callback, and keep no state of their own. Expansion is therefore owned by the caller,
 * which must pass the current isExpanded back in on each composition. noForcesCard and baseRowCard
 * reuse noForcesContent and folderIcon by reading those fields inside their own bodies.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.selvivia.forcescore.compose.forcelist.folderIconPainter
import com.selvivia.forcescore.compose.forcelist.groupIconPainterFor
import com.selvivia.forcescore.compose.forcelist.legendsIconPainter

/**
 * Each field is set up once, when the object is first used, and is then shared by every
 * composition that reads it.
 */
internal object ComposableSingletonsDesktopForceMakeupScreenKt {
  /**
   * This is a lazy list item, shown in place of the list while the game system is loading. The
   * full-width Box with 40dp vertical padding centers the block in the row.
   */
  internal val loadingGameSystemItem: @Composable() LazyItemScope.() -> Unit = { 
      Box(
          modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
          contentAlignment = Alignment.Center
      ) {
          // This column stacks the spinner above the text and centers them against each other
          // horizontally. The outer Box then centers the whole block.
          Column(
              verticalArrangement = Arrangement.Top,
              horizontalAlignment = Alignment.CenterHorizontally
          ) {
              // The spinner is given a fixed 32dp size, so it keeps that footprint however wide
              // the row is.
              CircularProgressIndicator(modifier = Modifier.size(32.dp))
              Spacer(modifier = Modifier.height(16.dp))
              Text(
                  text = "Loading game system...",
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.bodyMedium
              )
          }
      }
  }
  
  /**
   * This is RowScope content for an Add Force button. The icon has a null description because the
   * "Add Force" text beside it already names the action.
   */
  internal val addForceButtonContent: @Composable() RowScope.() -> Unit = { 
      Icon(
          imageVector = Icons.Default.Add,
          contentDescription = null,
          modifier = Modifier.size(16.dp)
      )
      Spacer(modifier = Modifier.width(4.dp))
      Text("Add Force")
  }
  
  /**
   * This is ColumnScope content so it can be handed to Card as its content. The inner fillMaxWidth
   * column lets the icon and text center across the card's full width.
   */
  internal val noForcesContent: @Composable() ColumnScope.() -> Unit = { 
      Column(
          modifier = Modifier.fillMaxWidth().padding(vertical = 40.dp),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.CenterHorizontally
      ) {
          // The Add icon is tinted with primary at 60% alpha, which keeps it muted next to the
          // full-strength hint text below.
          Icon(
              imageVector = Icons.Default.Add,
              contentDescription = null,
              modifier = Modifier.size(40.dp),
              tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
          )
          Spacer(modifier = Modifier.height(16.dp))
          Text(
              text = "No forces added yet",
              color = MaterialTheme.colorScheme.onSurface,
              style = MaterialTheme.typography.bodyMedium
          )
          // The hint below is centered with TextAlign.Center. Without that, a hint that wraps to
          // two lines would have its second line start at the left edge.
          Spacer(modifier = Modifier.height(8.dp))
          // The quoted label must match the button text in addForceButtonContent, or this hint points
          // at a button that does not exist.
          Text(
              text = "Click \"Add Force\" to add your first force",
              color = MaterialTheme.colorScheme.primary,
              style = MaterialTheme.typography.bodySmall,
              textAlign = TextAlign.Center
          )
      }
  }
  
  /**
   * Empty-state card. Its content is the noForcesContent column, drawn on a half-transparent
   * surfaceVariant.
   */
  internal val noForcesCard: @Composable() LazyItemScope.() -> Unit = { 
      Card(
          modifier = Modifier.fillMaxWidth(),
          shape = RoundedCornerShape(12.dp),
          colors = CardDefaults.cardColors(
              containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
          ),
          content = ComposableSingletonsDesktopForceMakeupScreenKt.noForcesContent
      )
  }
  
  /**
   * This is an empty lazy list item that adds a 16dp vertical gap wherever it is placed among the
   * items.
   */
  internal val spacerItem: @Composable() LazyItemScope.() -> Unit = { 
      Spacer(modifier = Modifier.height(16.dp))
  }
  
  /**
   * This plain label uses the default text style. smallCancelButtonContent is the smaller variant.
   */
  internal val cancelButtonContent: @Composable() RowScope.() -> Unit = { 
      Text("Cancel")
  }
  
  /**
   * The arrow is placed before the bold "Next" text, with a 4dp gap, matching the spacing used in
   * addForceButtonContent.
   */
  internal val nextButtonContent: @Composable() RowScope.() -> Unit = { 
      Icon(Icons.AutoMirrored.Filled.ArrowForward, null, modifier = Modifier.size(16.dp))
      Spacer(modifier = Modifier.width(4.dp))
      Text("Next", fontWeight = FontWeight.Bold)
  }
  
  /**
   * Unlike the icons placed beside text, this one carries the description "Remove", since it has
   * no label of its own. It is tinted error at 70% alpha.
   */
  internal val removeIcon: @Composable() () -> Unit = { 
      Icon(
          Icons.Default.Delete,
          "Remove",
          modifier = Modifier.size(18.dp),
          tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f)
      )
  }
  
  /**
   * This back arrow carries the description "Back" and is tinted in full primary, at the same 18dp
   * size as removeIcon.
   */
  internal val backIcon: @Composable() () -> Unit = { 
      Icon(
          Icons.AutoMirrored.Filled.ArrowBack,
          "Back",
          modifier = Modifier.size(18.dp),
          tint = MaterialTheme.colorScheme.primary
      )
  }
  
  /**
   * This smaller Cancel label uses labelMedium. The one in cancelButtonContent keeps the default
   * text style.
   */
  internal val smallCancelButtonContent: @Composable() RowScope.() -> Unit = { 
      Text("Cancel", style = MaterialTheme.typography.labelMedium)
  }
  
  /**
   * The whole card is the click target. onCardClick is remembered with onClick as its key, so the
   * same wrapper survives recomposition while the caller passes the same callback, and is rebuilt
   * when the callback changes.
   */
  internal val groupHeaderCard: @Composable() (groupName: String, catalogueCount: Int, isExpanded: Boolean, onClick: Function0<Unit>) -> Unit = { groupName, catalogueCount, isExpanded, onClick ->
      val onCardClick = remember(onClick) { { onClick() } }
      Card(
          modifier = Modifier.fillMaxWidth().clickable(
              onClick = onCardClick
          ),
          shape = RoundedCornerShape(12.dp),
          colors = CardDefaults.cardColors(
              containerColor = MaterialTheme.colorScheme.primaryContainer.copy(
                  alpha = 0.4f
              )
          )
      ) {
          Row(
              modifier = Modifier.fillMaxWidth().padding(12.dp),
              horizontalArrangement = Arrangement.spacedBy(10.dp),
              verticalAlignment = Alignment.CenterVertically
          ) {
              /* Group icon, or its first letter when there is none */
              val iconPainter = groupIconPainterFor(groupName)
              // This is a 41dp circular badge filled with primary at 15% alpha. It holds either
              // the group's icon or a letter.
              Box(
                  modifier = Modifier.size(41.dp)
                  .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f), CircleShape),
                  contentAlignment = Alignment.Center
              ) {
                  // groupIconPainterFor returns a painter or null. When it returns null, the badge
                  // shows the group name's first character instead.
                  if (iconPainter != null) {
                      Icon(
                          painter = iconPainter,
                          contentDescription = null,
                          modifier = Modifier.size(25.dp),
                          tint = MaterialTheme.colorScheme.primary
                      )
                  } else {
                      // first() throws on an empty string, so groupName must be non-empty whenever
                      // no painter is found. For example, "Orks" shows "O".
                      Text(
                          text = groupName.first().toString(),
                          color = MaterialTheme.colorScheme.primary,
                          style = MaterialTheme.typography.titleSmall
                      )
                  }
              }
              /* Group info */
              Column(
                  modifier = Modifier.weight(1f),
                  verticalArrangement = Arrangement.Top,
                  horizontalAlignment = Alignment.Start
              ) {
                  // The name is shown in upper case, so "Orks" is displayed as "ORKS".
                  Text(
                      text = groupName.uppercase(),
                      color = MaterialTheme.colorScheme.onSurface,
                      fontWeight = FontWeight.Bold,
                      style = MaterialTheme.typography.labelLarge
                  )
                  // The count is placed straight into the text, so 12 gives "12 armies".
                  Text(
                      text = "$catalogueCount armies",
                      color = MaterialTheme.colorScheme.onSurfaceVariant,
                      style = MaterialTheme.typography.labelSmall
                  )
              }
              /* Expand indicator */
              Icon(
                  imageVector = if (isExpanded) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                  contentDescription = null,
                  modifier = Modifier.size(18.dp),
                  tint = MaterialTheme.colorScheme.onSurfaceVariant
              )
          }
      }
  }
  
  /**
   * This lambda is used as the Surface content in baseRowCard. The Box centers the 23dp folder
   * icon inside the 41dp circle.
   */
  internal val folderIcon: @Composable() () -> Unit = { 
      Box(contentAlignment = Alignment.Center) {
          Icon(folderIconPainter(), contentDescription = null, modifier = Modifier.size(23.dp), tint = MaterialTheme.colorScheme.secondary)
      }
  }
  
  /**
   * This card mirrors groupHeaderCard but is drawn one step lighter. It uses an 8dp corner radius,
   * 10dp padding and surfaceVariant at 40% alpha, shows a fixed folder badge rather than a
   * name-based one, and shows the name as written. Its click handling works the same way, through
   * a remembered wrapper keyed on onClick.
   */
  internal val baseRowCard: @Composable() (baseName: String, catalogueCount: Int, isExpanded: Boolean, onClick: Function0<Unit>) -> Unit = { baseName, catalogueCount, isExpanded, onClick ->
      val onCardClick = remember(onClick) { { onClick() } }
      Card(
          modifier = Modifier.fillMaxWidth().clickable(
              onClick = onCardClick
          ),
          shape = RoundedCornerShape(8.dp),
          colors = CardDefaults.cardColors(
              containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(
                  alpha = 0.4f
              )
          )
      ) {
          Row(
              modifier = Modifier.fillMaxWidth().padding(10.dp),
              horizontalArrangement = Arrangement.spacedBy(10.dp),
              verticalAlignment = Alignment.CenterVertically
          ) {
              // The Surface paints the circular secondary-tinted background at 20% alpha and takes
              // folderIcon as its content, so every base row shows the same badge.
              Surface(
                  modifier = Modifier.size(41.dp),
                  shape = CircleShape,
                  color = MaterialTheme.colorScheme.secondary.copy(alpha = 0.2f),
                  content = ComposableSingletonsDesktopForceMakeupScreenKt.folderIcon
              )
              // weight(1f) makes the name take all the space left over, which pushes the count and
              // arrow to the row's end.
              Text(
                  text = baseName,
                  modifier = Modifier.weight(1f),
                  style = MaterialTheme.typography.bodyMedium,
                  fontWeight = FontWeight.Medium
              )
              // Here the count is shown as a bare number, so 5 displays as "5", unlike the
              // "armies" suffix in the group header.
              Text(
                  text = catalogueCount.toString(),
                  color = MaterialTheme.colorScheme.onSurfaceVariant,
                  style = MaterialTheme.typography.labelSmall
              )
              // The arrow points down when expanded and right when collapsed. It is 16dp here,
              // against 18dp in the group header.
              Icon(
                  imageVector = if (isExpanded) Icons.Default.KeyboardArrowDown else Icons.AutoMirrored.Filled.KeyboardArrowRight,
                  contentDescription = null,
                  modifier = Modifier.size(16.dp),
                  tint = MaterialTheme.colorScheme.onSurfaceVariant
              )
          }
      }
  }
  
  /**
   * This is an 8dp badge with the description "Legends", tinted primary and centered in its Box.
   */
  internal val legendsBadgeIcon: @Composable() () -> Unit = { 
      Box(contentAlignment = Alignment.Center) {
          Icon(legendsIconPainter(), contentDescription = "Legends", modifier = Modifier.size(8.dp), tint = MaterialTheme.colorScheme.primary)
      }
  }
}
