/*
 * Draws a status row in the top-right corner showing the app version, an early-access label and
 * the days left, all read from EarlyAccess. Clicking the row opens a Swing information dialog with
 * the formatted expiry date. Once the build has expired, nothing is drawn. Values are read only
 * when this composes, so the count changes only on recomposition.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.selvivia.forcesmodels.AppCopy

import javax.swing.JOptionPane

/** Small, unobtrusive "early access" marker pinned to the top-right; hidden once the build has expired. */
@Composable
fun BoxScope.StatusBarBadge(modifier: Modifier = Modifier) {

    // This early return runs before any layout, so an expired build emits no nodes at all.
    if (EarlyAccess.isExpired) return

    // align(TopEnd) comes from the BoxScope receiver, so this must be called inside a Box.
    // remember keeps one click lambda across recompositions instead of handing clickable a new one
    // each time.
    Row(
        modifier = modifier
            .align(Alignment.TopEnd)
            .padding(end = 16.dp)
            .height(28.dp)
            .clickable(
                onClick = remember {
                    {
                        // The null parent gives the dialog no owner window. The call is modal and
                        // returns only after the user dismisses it.
                        JOptionPane.showMessageDialog(
                            null,
                            "This early access build of Forces for Desktop will stop working on %s.\n\nPlease check for an updated version before then."
                                .format(EarlyAccess.expiryFormatted),
                            "Early Access",
                            JOptionPane.INFORMATION_MESSAGE,
                        )
                    }
                },
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // App version
        Text(
            text = "v${AppCopy.appVersion}",
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.35f),
            style = MaterialTheme.typography.labelSmall,
        )
        // Spacing between the version text and the pill.
        Spacer(Modifier.width(8.dp))
        // EA badge
        Text(
            text = "EARLY ACCESS",
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(MaterialTheme.colorScheme.tertiaryContainer.copy(alpha = 0.7f))
                .padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onTertiaryContainer,
            style = MaterialTheme.typography.labelSmall.copy(
                fontSize = MaterialTheme.typography.labelSmall.fontSize * 0.85f,
            ),
        )
        Spacer(Modifier.width(6.dp))
        // The day before expiry shows 1. On expiry day the badge is already hidden, so 0 does not
        // appear here.
        Text(
            text = "%d days remaining".format(EarlyAccess.daysLeft),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
