/*
 * Holds the desktop settings screen's fixed composable pieces as lambda values on one object, so
 * each is built once and can be passed by reference into rows, buttons and dialogs. Most icon
 * lambdas draw a 20 dp glyph tinted with either a theme colour or a fixed RGB value. The link
 * groups pair those icons with labels whose click hands a URI to the system browser. Labels typed
 * with a RowScope receiver fit button content slots. The diagnostics block is the only piece here
 * that keeps remembered state: it reads the injected subscription, shows its fields and runs a
 * manual status refresh off the UI thread.
 */
package com.selvivia.forces.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.selvivia.forcescore.compose.components.SharedFeatureFlagsPanel
import com.selvivia.forcescore.compose.forcelist.campaignIconPainter
import com.selvivia.forcescore.compose.forcelist.discordIconPainter
import com.selvivia.forcescore.compose.forcelist.downloadIconPainter
import com.selvivia.forcescore.compose.forcelist.infoIconPainter
import com.selvivia.forcescore.compose.forcelist.linkIconPainter
import com.selvivia.forcescore.compose.forcelist.settingsIconPainter
import com.selvivia.forcescore.helpers.DesktopProSubscription
import com.selvivia.forcescore.helpers.ProSubscription
import com.selvivia.forcescore.utils.BuildConfiguration

import forces.forcescore.generated.resources.Res
import forces.forcescore.generated.resources.symbol_more_vert_24
import forces.forcescore.generated.resources.symbol_star_shine_24

import io.sentry.Sentry

import java.awt.Desktop
import java.net.URI

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.painterResource
import org.koin.compose.koinInject

/**
 * Every member is a val, so each read returns the same lambda instance. Lambdas that name other
 * members, such as discordLink using discordIcon, read them only when they run, so declaration
 * order inside the object does not matter.
 */
internal object ComposableSingletonsDesktopSettingsScreenKt {
  /**
   * Uses a fixed RGB tint rather than a theme colour, so this icon keeps the same colour in light
   * and dark themes.
   */
  val discordIcon: @Composable () -> Unit = {
      Icon(
        painter = discordIconPainter(),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color(114, 137, 217),
      )
  }

  /**
   * Same output as androidDownloadIcon, but kept as a separate lambda, so editing one changes only
   * its own download row.
   */
  val iosDownloadIcon: @Composable () -> Unit = {
      Icon(
        painter = downloadIconPainter(),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary,
      )
  }

  val androidDownloadIcon: @Composable () -> Unit = {
      Icon(
        painter = downloadIconPainter(),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary,
      )
  }

  /**
   * Shares campaignIconPainter with emailIcon, so a change to that painter changes both rows.
   */
  val diagnosticReportIcon: @Composable () -> Unit = {
      Icon(
        painter = campaignIconPainter(),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary,
      )
  }

  /**
   * Loads the glyph through the generated resource accessor instead of one of the shared painter
   * helpers used by the other icons.
   */
  val starShineIcon: @Composable () -> Unit = {
      Icon(
        painter = painterResource(Res.drawable.symbol_star_shine_24),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary,
      )
  }

  /**
   * The token is passed as a lambda, so DesktopAccountTokenStore.getToken() runs each time the
   * panel invokes it rather than once at composition, and the panel gets the token current at that
   * moment.
   */
  val featureFlagsPanel: @Composable () -> Unit = {
      SharedFeatureFlagsPanel(
        token = { DesktopAccountTokenStore.getToken() },
      )
  }

  val infoIcon: @Composable () -> Unit = {
      Icon(
        painter = infoIconPainter(),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary,
      )
  }

  /**
   * mastodonIcon, blueskyIcon and twitterIcon all use linkIconPainter, so only their fixed RGB
   * tints tell them apart.
   */
  val mastodonIcon: @Composable () -> Unit = {
      Icon(
        painter = linkIconPainter(),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color(91, 72, 221),
      )
  }

  val blueskyIcon: @Composable () -> Unit = {
      Icon(
        painter = linkIconPainter(),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color(17, 133, 254),
      )
  }

  val twitterIcon: @Composable () -> Unit = {
      Icon(
        painter = linkIconPainter(),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = Color(30, 161, 241),
      )
  }

  val emailIcon: @Composable () -> Unit = {
      Icon(
        painter = campaignIconPainter(),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.primary,
      )
  }

  /**
   * Tinted onSurfaceVariant rather than primary, matching moreOptionsIcon below.
   */
  val settingsIcon: @Composable () -> Unit = {
      Icon(
        painter = settingsIconPainter(),
        contentDescription = null,
        modifier = Modifier.size(20.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  }

  /**
   * The only icon here with a content description. It sets no size modifier, so it takes Icon's
   * default size instead of the 20 dp used by the others.
   */
  val moreOptionsIcon: @Composable () -> Unit = {
      Icon(
        painter = painterResource(Res.drawable.symbol_more_vert_24),
        contentDescription = "More options",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
      )
  }

  /**
   * Only a label in the error colour; any click handling belongs to whatever slot it is placed in.
   */
  val clearDownloadedDataLabel: @Composable () -> Unit = {
      Text(
        text = "Clear downloaded data",
        color = MaterialTheme.colorScheme.error,
      )
  }

  /**
   * The badge is 48 dp with a 24 dp corner radius, half its size, so it is clipped to a circle.
   * Its background is primary at 10 percent alpha, and the title block sits 12 dp to its right,
   * with the message 12 dp below.
   */
  val creatorMessage: @Composable () -> Unit = {
      Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
      ) {
        Row(
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Box(
             modifier = Modifier.size(48.dp)
                .clip(RoundedCornerShape(24.dp))
                .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)),
             contentAlignment = Alignment.Center,
          ) {
            Text(
               text = "A",
               color = MaterialTheme.colorScheme.primary,
               fontWeight = FontWeight.Bold,
               style = MaterialTheme.typography.headlineSmall,
            )
          }
          Spacer(Modifier.width(12.dp))
          Column {
            Text(
               text = "A Message from Alex",
               color = MaterialTheme.colorScheme.onSurface,
               fontWeight = FontWeight.Bold,
               style = MaterialTheme.typography.titleSmall,
            )
            Text(
               text = "Creator of Forces",
               color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
               style = MaterialTheme.typography.bodySmall,
            )
          }
        }
        Spacer(Modifier.height(12.dp))
        Text(
           text = "Hi! I built Forces to help manage armies for my favorite hobby. Your Pro subscription helps me continue adding features and supporting the app. Thank you for being part of this journey!",
           color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
           style = MaterialTheme.typography.bodyMedium,
        )
      }
  }

  /**
   * Rows render in this order. The custom icons row appears only when supportsCustomIcons is true,
   * giving thirteen rows or twelve. Only the repository alerts row passes a second argument,
   * BuildConfiguration.repositoryUpdateAlerts.
   */
  val proFeatures: @Composable () -> Unit = {
      ProFeatureRow(
          label = "Multiple themes",
        )
      if (supportsCustomIcons) {
          ProFeatureRow(
            label = "Custom app icons",
          )
        }
      ProFeatureRow(
          label = "Advanced Mathhammer calculator",
        )
      ProFeatureRow(
          label = "Meta reports & statistics",
        )
      ProFeatureRow(
          label = "AI Features",
        )
      ProFeatureRow(
          label = "Army insights & analytics",
        )
      ProFeatureRow(
          label = "Unit name generators",
        )
      ProFeatureRow(
          label = "Repository update alerts",
          BuildConfiguration.repositoryUpdateAlerts,
        )
      ProFeatureRow(
          label = "Power user settings",
        )
      ProFeatureRow(
          label = "Custom unit names & notes",
        )
      ProFeatureRow(
          label = "Roster notes",
        )
      ProFeatureRow(
          label = "Keyword highlighting & linking",
        )
      ProFeatureRow(
          label = "Unit thumbnails",
        )
  }

  /**
   * The click hands a fixed URI to java.awt.Desktop.browse, which opens it with the system's
   * default handler.
   */
  val discordLink: @Composable () -> Unit = {
      LinkRow(
          label = "Join the Discord",
          icon = discordIcon,
          onClick = {
                Desktop.getDesktop().browse(URI("https://discord.gg/YOUR_INVITE_CODE"))
            },
        )
  }

  /**
   * Four rows, each pairing an icon lambda defined above with a fixed URI opened through
   * Desktop.browse. The email row goes through the same browse call with a mailto URI.
   */
  val socialLinks: @Composable () -> Unit = {
      LinkRow(
          label = "Email",
          icon = emailIcon,
          onClick = {
                Desktop.getDesktop().browse(URI("mailto:support@studio.example"))
            },
        )
        LinkRow(
          label = "@examplestudio.bsky.social",
          icon = blueskyIcon,
          onClick = {
                Desktop.getDesktop().browse(URI("https://bsky.app/profile/examplestudio.bsky.social"))
            },
        )
        LinkRow(
          label = "@ExampleStudio",
          icon = twitterIcon,
          onClick = {
                Desktop.getDesktop().browse(URI("https://twitter.com/ExampleStudio"))
            },
        )
        LinkRow(
          label = "@examplestudio@mstdn.social",
          icon = mastodonIcon,
          onClick = {
                Desktop.getDesktop().browse(URI("https://mstdn.social/@examplestudio"))
            },
        )
  }

  /**
   * Both rows use the same painter and tint, so only the label and the URI differ between them.
   */
  val downloadLinks: @Composable () -> Unit = {
      LinkRow(
          label = "Download for iOS",
          icon = iosDownloadIcon,
          onClick = {
                Desktop.getDesktop().browse(URI("https://apps.apple.com/app/idYOUR_APP_ID"))
            },
        )
        LinkRow(
          label = "Download for Android",
          icon = androidDownloadIcon,
          onClick = {
                Desktop.getDesktop().browse(URI("https://play.google.com/store/apps/details?id=YOUR_PACKAGE_NAME"))
            },
        )
  }

  val welcomeText: @Composable () -> Unit = {
      Text(text = "Your account has been created. Sign in on your other devices to keep everything in sync.")
  }

  val welcomeTitle: @Composable () -> Unit = {
      Text(text = "Welcome to Forces!")
  }

  /**
   * The RowScope receiver lets this be passed directly to button content parameters, which expect
   * that receiver type.
   */
  val okLabel: @Composable RowScope.() -> Unit = {
      Text(text = "OK")
  }

  /**
   * Used as the TextButton content in diagnostics; labelSmall keeps it compact beside the date
   * text.
   */
  val checkNowLabel: @Composable RowScope.() -> Unit = {
      Text(
        text = "Check Now",
        style = MaterialTheme.typography.labelSmall,
      )
  }

  /**
   * The report row always shows, and its click sends a fixed message through
   * Sentry.captureMessage. The rows after it render only when the injected ProSubscription is a
   * DesktopProSubscription. For any other implementation the safe cast yields null, and the block
   * ends after the report row.
   */
  val diagnostics: @Composable () -> Unit = {
      LinkRow(
          label = "Send diagnostic report",
          icon = diagnosticReportIcon,
          onClick = {
                Sentry.captureMessage("Diagnostic report from Help & Troubleshooting")
            },
          false,
        )
      val proSubscription = koinInject<ProSubscription>()
        val desktopPro = proSubscription as? DesktopProSubscription
        if (desktopPro != null) {
            // This scope is tied to the composition, so a refresh still running when the block
            // leaves the screen is cancelled with it.
            val scope = rememberCoroutineScope()
            val proSignIn = koinInject<DesktopGoogleSignIn>()
            // remember has no key, so the date is read once on first composition and afterwards
            // changes only through the Check Now handler. A null date shows as Never.
            var lastCheckDate by remember { mutableStateOf(desktopPro.lastStatusCheckDate ?: "Never") }
            // While true, the button is replaced by a spinner, so a second check cannot start
            // until the first one finishes.
            var checking by remember { mutableStateOf(false) }
            // collectAsState without an initial value reads subscribedFlow as a StateFlow, so the
            // Pro Subscribed row recomposes whenever the flow's value changes.
            val proSubscribed by desktopPro.subscribedFlow.collectAsState()
            DiagnosticInfoRow(
                label = "RC User ID",
                value = desktopPro.appUserId,
              )
            DiagnosticInfoRow(
                label = "Pro Subscribed",
                value = if (proSubscribed) "Yes" else "No",
              )
            // A fixed 140 dp label column, then the date filling the remaining width through
            // weight 1f, then a trailing spinner or button.
            Row(
              modifier = Modifier.fillMaxWidth()
        .padding(horizontal = 16.dp, vertical = 4.dp),
              verticalAlignment = Alignment.CenterVertically,
            ) {
              Text(
                 text = "Last Status Check",
                 modifier = Modifier.width(140.dp),
                 color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                 style = MaterialTheme.typography.bodyMedium,
              )
              Text(
                 text = lastCheckDate,
                 modifier = Modifier.weight(1f),
                 color = MaterialTheme.colorScheme.onSurface,
                 style = MaterialTheme.typography.bodySmall,
              )
              if (checking) {
                  CircularProgressIndicator(
                     modifier = Modifier.size(16.dp),
                     strokeWidth = 2.dp,
                  )
                } else {
                  // The flag is set before launching, so the spinner replaces the button on the
                  // next recomposition. refreshProStatus then runs on the IO dispatcher, keeping
                  // the UI thread free.
                  TextButton(
                     onClick = {
                              checking = true
                              scope.launch(Dispatchers.IO) {
                                  // Any Exception from the refresh is caught so the block below
                                  // still runs and resets checking. Without it, a failure would
                                  // leave the spinner up and the button unreachable.
                                  try {
                                      proSignIn.refreshProStatus()
                                  } catch (e: Exception) {
                                      // A failed refresh still updates the shown status below
                                  }
                                  // State is written back on the main dispatcher. The date is
                                  // re-read from desktopPro, so it shows whatever refreshProStatus
                                  // stored, or Never if the value is still null.
                                  withContext(Dispatchers.Main) {
                                      lastCheckDate = desktopPro.lastStatusCheckDate ?: "Never"
                                      checking = false
                                  }
                              }
                          },
                     contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                     content = checkNowLabel,
                  )
                }
            }
          }
  }

  /**
   * The error colour sets this apart from neutral labels such as restorePurchaseLabel, which uses
   * onSurface at 60 percent alpha.
   */
  val signOutLabel: @Composable RowScope.() -> Unit = {
      Text(text = "Sign Out", color = MaterialTheme.colorScheme.error)
  }

  val deepLinkPlaceholder: @Composable () -> Unit = {
      Text(text = "Paste deep link or RC redirect URL")
  }

  /**
   * Muted bodySmall styling keeps this label visually secondary to the labels beside it.
   */
  val restorePurchaseLabel: @Composable RowScope.() -> Unit = {
      Text(
        text = "Restore Purchase",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        style = MaterialTheme.typography.bodySmall,
      )
  }
}
