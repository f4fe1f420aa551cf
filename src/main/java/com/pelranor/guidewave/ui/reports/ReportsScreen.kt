/*
 * Shows a reports screen that follows one-way data flow. A route composable collects the view
 * model's state and passes each snapshot to a stateless screen. The screen shows a spinner, an
 * error message or a scrolling report, depending on `loading`, `report` and `serverMessage`. The
 * report lists the period, a bar chart of up to seven days, the period totals and the recent
 * tours, with each tour drawn as a card row. The only callback going back out is `onBack`. Bottom
 * navigation arrives as a composable slot and is drawn under the content.
 */
package com.pelranor.guidewave.ui.reports

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Podcasts
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelranor.guidewave.R
import com.pelranor.guidewave.data.api.DailyPointDto
import com.pelranor.guidewave.data.api.RecentTourDto
import com.pelranor.guidewave.ui.components.AppCard
import com.pelranor.guidewave.ui.components.ScreenHeader
import com.pelranor.guidewave.ui.components.StatusPill
import com.pelranor.guidewave.ui.theme.BrandAccent
import com.pelranor.guidewave.ui.theme.BrandDeep
import com.pelranor.guidewave.ui.theme.BrandPrimary
import com.pelranor.guidewave.ui.theme.BrandTint
import com.pelranor.guidewave.ui.theme.successColor
import com.pelranor.guidewave.ui.theme.successContainer
import java.time.LocalDate

/**
 * Entry point for navigation. `hiltViewModel` supplies the view model by default, so
 * `ReportsScreen` itself can be driven by any plain `ReportsUiState`, for example in previews or
 * tests.
 */
@Composable
fun ReportsRoute(
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit = {},
    viewModel: ReportsViewModel = hiltViewModel(),
) {
    // `collectAsStateWithLifecycle` collects only while the lifecycle is at least STARTED, so the
    // screen does not take state updates while it is in the background.
    val state by viewModel.state.collectAsStateWithLifecycle()
    // The route's `bottomBar` parameter is passed on under the screen's name `bottomNav`.
    ReportsScreen(state = state, onBack = onBack, bottomNav = bottomBar)
}

@Composable
fun ReportsScreen(
    state: ReportsUiState,
    onBack: () -> Unit,
    bottomNav: @Composable () -> Unit = {},
) {
    Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        ScreenHeader(title = stringResource(R.string.reports_title), onBack = onBack)
        // The weight gives this box all the height left between the header and the bottom
        // navigation. This keeps `bottomNav` pinned to the bottom whether the content is short or
        // scrolls.
        Box(Modifier.weight(1f)) {
            // `loading` is checked first, so any report already in the state stays hidden behind
            // the spinner while `loading` is true.
            when {
                state.loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(color = BrandDeep)
                }
                else -> {
                    val report = state.report
                    // When not loading and there is no report, the load is treated as failed. The
                    // server's own message is shown if present, otherwise the generic network
                    // error string.
                    if (report == null) {
                        Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) {
                            Text(
                                text = state.serverMessage ?: stringResource(R.string.error_network),
                                color = MaterialTheme.colorScheme.error,
                            )
                        }
                    } else {
                        // The padding sits inside the scrollable area, so the first and last items
                        // are inset but scroll to the edges.
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(20.dp),
                            verticalArrangement = Arrangement.spacedBy(12.dp),
                        ) {
                            item {
                                Text(
                                    stringResource(R.string.reports_period, report.period),
                                    color = BrandPrimary,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                            item {
                                AppCard(Modifier.fillMaxWidth()) {
                                    Column(Modifier.padding(16.dp)) {
                                        Text(
                                            stringResource(R.string.reports_by_day),
                                            color = BrandDeep,
                                            fontWeight = FontWeight.SemiBold,
                                            style = MaterialTheme.typography.titleSmall,
                                        )
                                        Spacer(Modifier.height(12.dp))
                                        DailyChart(report.daily)
                                    }
                                }
                            }
                            item {
                                Text(
                                    stringResource(
                                        R.string.reports_total_summary,
                                        report.totals.toursThisPeriod,
                                        report.totals.minutesThisPeriod,
                                    ),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                            item {
                                Text(
                                    stringResource(R.string.reports_recent_tours),
                                    color = BrandDeep,
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleMedium,
                                )
                            }
                            // An empty recent-tour list produces a single placeholder line rather
                            // than no rows under the heading.
                            if (report.recentTours.isEmpty()) {
                                item {
                                    Text(
                                        stringResource(R.string.reports_no_recent_tours),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            } else {
                                // Keying rows by tour id lets Compose keep each row's state when
                                // the list changes order. Ids must be unique, because `LazyColumn`
                                // rejects a key that is used twice.
                                items(report.recentTours, key = { it.id }) { tour -> RecentRow(tour) }
                            }
                        }
                    }
                }
            }
        }
        // Drawn after the weighted box, so it always sits below the report content.
        bottomNav()
    }
}

/** Bar chart of the last seven daily points; today's bar is highlighted. */
@Composable
private fun DailyChart(daily: List<DailyPointDto>) {
    // An empty list shows a message and returns early, so the chart below never lays out a row
    // with zero columns.
    if (daily.isEmpty()) {
        Text(
            stringResource(R.string.reports_no_activity),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        return
    }
    // `takeLast` keeps the final seven entries, so the newest days are expected at the end of the
    // list. With fewer than seven points, fewer columns are drawn and each one is wider, since
    // every column has weight 1.
    val last7 = daily.takeLast(7)
    // Bars are scaled against the busiest day. The floor of 1 avoids dividing by zero when every
    // day has 0 minutes. Example: minutes 0, 30, 60 give a max of 60 and fractions 0, 0.5 and 1.0.
    val max = (last7.maxOfOrNull { it.minutes } ?: 0).coerceAtLeast(1)
    // Today's date is read once and kept across recompositions of this chart, rather than re-read
    // on every frame.
    val today = remember { LocalDate.now() }
    // The first configured locale decides the language of the weekday labels.
    val locale = LocalConfiguration.current.locales[0]

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        last7.forEach { point ->
            val date = runCatching { LocalDate.parse(point.date) }.getOrNull()
            val isToday = date == today
            val fraction = (point.minutes.toFloat() / max.toFloat())
            Column(
                Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Fixed 100 dp track; the inner bar is aligned to its bottom, so bars grow upward
                // from a shared baseline.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(100.dp),
                    contentAlignment = Alignment.BottomCenter,
                ) {
                    // Height is at least 2% of the track (2 dp), so zero-minute days still show a
                    // sliver. The colour checks run in order: today's bar takes the accent even
                    // with 0 minutes, then active days take primary and empty days take the tint.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(fraction.coerceAtLeast(0.02f))
                            .background(
                                if (isToday) BrandAccent else if (point.minutes > 0) BrandPrimary else BrandTint,
                                RoundedCornerShape(3.dp),
                            ),
                    )
                }
                Spacer(Modifier.height(4.dp))
                // `NARROW` gives a very short weekday name, such as "M" in English. A null date
                // yields an empty label, so the column keeps its place in the row.
                val dayLabel = date?.dayOfWeek?.getDisplayName(java.time.format.TextStyle.NARROW, locale).orEmpty()
                Text(
                    dayLabel,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (isToday) BrandAccent else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = if (isToday) FontWeight.Bold else FontWeight.Normal,
                )
            }
        }
    }
}

/**
 * Draws one recent tour as a card with a round status icon, title, duration and peak participants,
 * marked when the tour is live.
 */
@Composable
private fun RecentRow(tour: RecentTourDto) {
    // Only the exact status string "live" counts as live; any other value, null included, is drawn
    // as a past tour.
    val isLive = tour.status == "live"
    AppCard(Modifier.fillMaxWidth()) {
        Row(
            Modifier.padding(14.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Live tours get the primary colour at 14% alpha as a soft circle behind a
            // primary-tinted icon; others get an opaque `surfaceVariant` circle.
            Box(
                Modifier
                    .size(40.dp)
                    .background(
                        (if (isLive) BrandPrimary else MaterialTheme.colorScheme.surfaceVariant)
                            .copy(alpha = if (isLive) 0.14f else 1f),
                        CircleShape,
                    ),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no content description, so screen readers skip it; for live tours
                // the "live now" pill states the status in text.
                Icon(
                    if (isLive) Icons.Filled.Podcasts else Icons.Filled.History,
                    contentDescription = null,
                    tint = if (isLive) BrandPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.size(20.dp),
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A tour without a title falls back to the generic untitled label.
                Text(
                    tour.title ?: stringResource(R.string.untitled_tour),
                    color = BrandDeep,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(
                    stringResource(R.string.reports_tour_meta, tour.durationMinutes, tour.peakParticipants),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The pill appears only for live tours; non-live rows end at the text column, which
            // fills the remaining width through its weight.
            if (isLive) {
                StatusPill(
                    stringResource(R.string.tour_live_now),
                    successContainer(),
                    successColor(),
                )
            }
        }
    }
}
