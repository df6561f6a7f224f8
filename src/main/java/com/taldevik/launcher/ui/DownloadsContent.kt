/*
 * Renders the downloads settings group. When no downloads are offered it shows a single muted
 * message; otherwise it draws one SettingsRow per DownloadRow, and the trailing slot depends on
 * progress. A null progress shows a button that reports the row key to onDownload, and a number
 * shows the percentage above a bar.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R

/** One downloadable driver in the downloads group: [progress] is a percent while it downloads,
 *  null while it can be started. */
data class DownloadRow(
  val key: String,
  val label: String,
  val detail: String? = null,
  val progress: Int? = null,
)

// Content of the downloads settings group
internal class DownloadsContent(
  private val downloads: List<DownloadRow>,
  private val colors: ColorScheme,
  private val onDownload: (String) -> Unit,
) {
  @Composable
  operator fun invoke(scope: ColumnScope) {
    // The empty branch replaces the rows entirely, so the group always shows some content.
    if (downloads.isEmpty()) {
      Text(
        text = stringResource(id = R.string.driver_nothing_new),
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 14.dp),
        color = colors.onSurfaceVariant,
        fontSize = 12.5.sp,
      )
    } else {
      downloads.forEach { d ->
        SettingsRow(
          title = d.label,
          hint = d.detail,
        ) {
          // Reading progress once into a local keeps the null check and both uses below on the
          // same value, and lets it be treated as an Int in the else branch.
          val progress = d.progress
          // Any number, including 0, hides the button, so this row cannot request the same key
          // again while it shows progress.
          if (progress == null) {
            SecondaryButton(
              label = stringResource(id = R.string.common_download),
              onClick = { onDownload(d.key) },
            )
          } else {
            // The fixed 120 dp width gives the bar a set length, and the column keeps the text and
            // the bar right-aligned.
            Column(modifier = Modifier.width(120.dp), horizontalAlignment = Alignment.End) {
              Text(text = "$progress%", color = colors.onSurfaceVariant, fontSize = 12.sp)
              Spacer(modifier = Modifier.height(4.dp))
              // The percent is scaled to the fraction the indicator takes, so 45 becomes 0.45. The
              // lambda reads it at draw time.
              LinearProgressIndicator(
                progress = { progress / 100f },
                modifier = Modifier.fillMaxWidth(),
              )
            }
          }
        }
      }
    }
  }
}
