package com.taldevik.launcher.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.GameFacts
import com.taldevik.launcher.stores.Lookup

// A store game's facts: who made it, when it came out, its Metacritic score and how long it
// takes to beat.

/** The height of a Metacritic badge in a line. */
val BadgeHeight: Dp = 22.dp

/** A quiet block standing in for a value still coming (or never found). */
@Composable
fun Placeholder(height: Dp) {
    Box(
        Modifier.width(height * 1.6f).height(height).clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f)),
    )
}

/** A Metacritic score on its colour: green from 75, yellow from 50, red below. */
@Composable
fun MetacriticBadge(score: Int, large: Boolean) {
    val bg = when {
        score >= 75 -> Color(0xFF66CC33)
        score >= 50 -> Color(0xFFFFCC33)
        else -> Color(0xFFFF0000)
    }
    val side = if (large) 28.dp else BadgeHeight
    Box(
        Modifier.size(side).clip(RoundedCornerShape(6.dp)).background(bg),
        contentAlignment = Alignment.Center,
    ) {
        Text("$score", color = Color.Black, fontSize = if (large) 14.sp else 12.sp, fontWeight = FontWeight.Bold)
    }
}

/** Opens [url] in the browser; nothing when there is none. */
private fun openUrl(context: android.content.Context, url: String?) {
    if (url.isNullOrBlank()) return
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** One fact as a line: [label], then its [value]; the line opens [url] when it has one. */
@Composable
fun LineLink(label: String, url: String?, value: @Composable () -> Unit) {
    val context = LocalContext.current
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .clickable(enabled = !url.isNullOrBlank()) { openUrl(context, url) }
            .padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.weight(1f))
        value()
    }
}

/** One fact as a capsule: [value] over [label]; opens [url] when it has one. */
@Composable
fun CapsuleStat(label: String, url: String?, accent: Boolean = false, value: @Composable () -> Unit) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    Column(
        Modifier.clip(RoundedCornerShape(14.dp))
            .background(if (accent) LocalPalette.current.signal.copy(alpha = 0.14f) else colors.surfaceVariant.copy(alpha = 0.7f))
            .clickable(enabled = !url.isNullOrBlank()) { openUrl(context, url) }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Box(Modifier.height(28.dp), contentAlignment = Alignment.CenterStart) { value() }
        Text(label, color = colors.onSurfaceVariant, fontSize = 11.sp, maxLines = 1)
    }
}

/**
 * The known HowLongToBeat times, in seconds: the main story first (no label of its own), then
 * main plus extras and completionist, each with its label. Unknown (0) times are left out.
 */
@Composable
fun hltbRuns(hltb: GameFacts.Hltb): List<Pair<Int, String?>> = listOfNotNull(
    hltb.main.takeIf { it > 0 }?.let { it to null },
    hltb.mainExtra.takeIf { it > 0 }?.let { it to stringResource(R.string.stores_hltb_extra) },
    hltb.completionist.takeIf { it > 0 }?.let { it to stringResource(R.string.stores_hltb_complete) },
)

/** A time in seconds as hours ("12 h", "7½ h"), or minutes under an hour. */
fun hltbTime(seconds: Int): String {
    if (seconds < 3600) return "${(seconds + 59) / 60} min"
    val halves = (seconds + 900) / 1800
    return if (halves % 2 == 0) "${halves / 2} h" else "${halves / 2}½ h"
}

/** A release date as its first ten characters (yyyy-MM-dd or yyyy.MM.dd); stores' no-date year 2099 shows nothing. */
private fun releaseText(date: String): String? {
    val day = date.take(10).replace('.', '-')
    if (day.isBlank() || day.startsWith("2099")) return null
    return day
}

/**
 * The facts block of a store game: developer (and a publisher that differs), release date,
 * the Metacritic line and the HowLongToBeat times as capsules. [showScores] leaves the scores
 * out when the hero already shows them.
 */
@Composable
fun StoreGameFacts(developer: String, publisher: String, releaseDate: String, scores: GameScores, showScores: Boolean) {
    val colors = MaterialTheme.colorScheme
    Column(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (developer.isNotBlank()) {
            LineLink(stringResource(R.string.stores_fact_developer), null) {
                Text(developer, color = colors.onBackground, fontSize = 13.sp, maxLines = 1)
            }
        }
        if (publisher.isNotBlank() && !publisher.equals(developer, ignoreCase = true)) {
            LineLink(stringResource(R.string.stores_fact_publisher), null) {
                Text(publisher, color = colors.onBackground, fontSize = 13.sp, maxLines = 1)
            }
        }
        releaseText(releaseDate)?.let { day ->
            LineLink(stringResource(R.string.stores_fact_released), null) {
                Text(day, color = colors.onBackground, fontSize = 13.sp, maxLines = 1)
            }
        }
        if (showScores) {
            ComposableSingletonsStoreGameFacts.metacriticLine(scores.metacritic)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                ComposableSingletonsStoreGameFacts.hltbCapsule(scores.hltb)
            }
        }
    }
}

/** A sample Metacritic score for the previews. */
fun previewScore(score: Int): Lookup<GameFacts.Metacritic> =
    Lookup.Found(GameFacts.Metacritic(score, "https://www.metacritic.com/"))

/** The scores the previews show. */
val previewScores = GameScores(
    previewScore(92),
    Lookup.Found(GameFacts.Hltb(51 * 3600, 103 * 3600, 173 * 3600, "https://howlongtobeat.com/")),
)

/** A preview's caption. */
@Composable
fun PreviewCaption(text: String) {
    Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, modifier = Modifier.padding(top = 12.dp))
}

/** A preview's hero: the title over its score capsules. */
@Composable
fun PreviewHero(title: String, scores: GameScores) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ComposableSingletonsStoreGameFacts.metacriticCapsule(scores.metacritic)
            ComposableSingletonsStoreGameFacts.hltbCapsule(scores.hltb)
        }
    }
}
