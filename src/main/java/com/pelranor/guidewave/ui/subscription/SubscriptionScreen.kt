/*
 * Shows the subscription screen, where the user can see current-plan usage, buy extra tour-minutes
 * and switch plans. SubscriptionRoute collects the view model's state, reloads it on each resume
 * and opens any checkout URL in a Custom Tab. It then hands state and callbacks to the stateless
 * SubscriptionScreen. That screen lays out CurrentPlanCard, an optional BuyMinutesCard and one
 * PlanRow per plan. User actions go back only through onChangePlan with a plan id and onBuyMinutes
 * with a minute count, and the shared busy flag disables both kinds of action while the view model
 * works.
 */
package com.pelranor.guidewave.ui.subscription

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelranor.guidewave.R
import com.pelranor.guidewave.data.api.PlanDto
import com.pelranor.guidewave.ui.components.ErrorBanner
import com.pelranor.guidewave.ui.components.LoadingButton
import com.pelranor.guidewave.ui.components.ScreenHeader
import com.pelranor.guidewave.ui.components.StatusPill
import com.pelranor.guidewave.ui.theme.BrandAccent
import com.pelranor.guidewave.ui.theme.BrandDeep
import com.pelranor.guidewave.ui.theme.BrandDeepest
import com.pelranor.guidewave.ui.theme.BrandPrimary
import com.pelranor.guidewave.ui.theme.BrandTint
import com.pelranor.guidewave.ui.theme.onSuccessContainer
import com.pelranor.guidewave.ui.theme.successContainer

// At this many tour-minutes left (or fewer) the remaining counter switches
// to the "running low" accent colour.
private const val LOW_MINUTES_THRESHOLD = 30

@Composable
fun SubscriptionRoute(
    onBack: () -> Unit,
    bottomBar: @Composable () -> Unit = {},
    viewModel: SubscriptionViewModel = hiltViewModel(),
) {
    // collectAsStateWithLifecycle collects only while the lifecycle is at least STARTED, so state
    // from a backgrounded screen is not applied until it returns.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // Reload on every resume, e.g. when coming back from the checkout tab.
    val onResumeLoad = rememberUpdatedState(viewModel::load)
    // Keyed on lifecycleOwner, so the observer is registered again only if the owner changes.
    // rememberUpdatedState lets the observer call the latest load reference without being
    // re-registered on each recomposition.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) onResumeLoad.value()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The block's last expression must be the effect's DisposableEffectResult, so this call
        // supplies what runs when the effect leaves composition or the owner changes.
        SubscriptionRouteDisposableEffect(lifecycleOwner, observer)
    }

    // When a checkout URL arrives, open it in a Custom Tab and mark it consumed.
    LaunchedEffect(state.checkoutUrl) {
        // The effect restarts whenever checkoutUrl changes, and a null value does nothing.
        // checkoutUrlConsumed is called only after the tab launch has been started.
        state.checkoutUrl?.let { url ->
            CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
            viewModel.checkoutUrlConsumed()
        }
    }

    // The view model's methods are passed as references, so the screen itself holds no view model
    // and renders only from state.
    SubscriptionScreen(state = state, onBack = onBack,
        onChangePlan = viewModel::changePlan, onBuyMinutes = viewModel::buyMinutes,
        bottomNav = bottomBar)
}

@Composable
fun SubscriptionScreen(
    state: SubscriptionUiState,
    onBack: () -> Unit,
    onChangePlan: (Long) -> Unit,
    onBuyMinutes: (Int) -> Unit,
    bottomNav: @Composable () -> Unit = {},
) {
    // imePadding shrinks the column while the keyboard is open, so the minutes field in
    // BuyMinutesCard is not hidden behind it.
    Column(
        modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)
            .imePadding(),
    ) {
        ScreenHeader(stringResource(R.string.subscription_title), onBack)

        // weight(1f) gives the scrolling area only the height left after the header and bottomNav,
        // which keeps the bottom bar pinned below the content instead of scrolling away.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize()
                .verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // While loading, only the spinner is shown, and cards, plan rows and error banners are
            // all hidden until loading ends.
            if (state.loading) {
                CircularProgressIndicator(modifier = Modifier.padding(24.dp), color = BrandDeep)
            } else {
                CurrentPlanCard(state)

                if (state.canBuyExtra) {
                    // With no current plan, unitPrice is null, so no cost estimate appears, and
                    // the currency falls back to "EGP".
                    BuyMinutesCard(
                        unitPrice = state.plan?.extraMinutePrice,
                        currency = state.plan?.currency ?: "EGP",
                        busy = state.busy,
                        onBuy = onBuyMinutes,
                    )
                }

                Text(stringResource(R.string.subscription_change_plan),
                    color = BrandDeep,
                    style = MaterialTheme.typography.titleMedium)

                // Rank plans by price so each gets a tier icon.
                val tiers = state.plans.map { it.priceMonthly }.distinct().sorted()
                // For example, prices 0, 100, 100 and 250 give tiers [0, 100, 250]. That maps 0 to
                // Science, both 100 plans to Cloud and 250 to WorkspacePremium. indexOf never
                // returns -1 because tiers is built from these same prices.
                state.plans.forEach { plan ->
                    val rank = tiers.indexOf(plan.priceMonthly)
                    // When every plan has the same price, rank 0 is also lastIndex, and the first
                    // branch wins, so all rows get Science.
                    val tierIcon = when {
                        rank == 0 -> Icons.Filled.Science
                        rank == tiers.lastIndex -> Icons.Filled.WorkspacePremium
                        else -> Icons.Filled.Cloud
                    }
                    // Plans are matched by id, so with no current plan no row is marked as current
                    // and every row offers a switch button.
                    val current = state.plan?.id == plan.id
                    PlanRow(plan, tierIcon, current, state.busy) {
                        onChangePlan(plan.id)
                    }
                }

                // A server message and the network error banner are independent, so both can
                // appear at once.
                state.message?.let { ErrorBanner(it) }
                if (state.isNetworkError) ErrorBanner(stringResource(R.string.error_network))
            }
        }
        }
        // Bottom navigation below the scrolling content.
        bottomNav()
    }
}

/**
 * Renders the usage summary card on a brand gradient. Missing usage data hides the remaining and
 * meter sections instead of showing zeros.
 */
@Composable
private fun CurrentPlanCard(state: SubscriptionUiState) {
    // Counts come from the usage data.
    val used = state.usage?.tourMinutesUsed ?: 0
    // used defaults to 0, but allowance and remaining stay null, and that null is what hides their
    // sections below.
    val allowance = state.usage?.totalMinutesAllowance
    val remaining = state.usage?.tourMinutesRemaining
    // The check is inclusive, so 30 minutes left already counts as low, as do 0 and any negative
    // value.
    val low = remaining != null && remaining <= LOW_MINUTES_THRESHOLD

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = Color.Transparent),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        // The card's container is transparent so the gradient drawn by this column shows through
        // the rounded card shape.
        Column(
            modifier = Modifier
                .background(Brush.linearGradient(listOf(BrandPrimary, BrandDeep, BrandDeepest)))
                .padding(20.dp),
        ) {
            Text(stringResource(R.string.subscription_current_plan),
                color = Color.White.copy(alpha = 0.75f),
                style = MaterialTheme.typography.labelLarge)
            Text(state.plan?.name ?: stringResource(R.string.subscription_no_plan),
                color = Color.White,
                style = MaterialTheme.typography.headlineSmall)

            Spacer(Modifier.height(14.dp))

            // Shown even without usage data, in which case it reads 0.
            Text(stringResource(R.string.subscription_minutes_used, used),
                color = Color.White.copy(alpha = 0.9f),
                style = MaterialTheme.typography.bodyMedium)

            // Remaining guide time, with its equivalent in hours.
            if (remaining != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.subscription_minutes_remaining, remaining),
                        color = if (low) BrandAccent else Color.White,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Spacer(Modifier.width(6.dp))
                    // Minutes are divided by 60f, so 90 remaining minutes gives 1.5 hours. The
                    // shown precision depends on the string resource format.
                    Text(
                        stringResource(R.string.subscription_hours_remaining, remaining / 60f),
                        color = (if (low) BrandAccent else Color.White).copy(alpha = 0.75f),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // Usage meter
            if (allowance != null && allowance > 0) {
                Spacer(Modifier.height(10.dp))
                // The allowance > 0 check above prevents division by zero. For example, 270 used
                // of 300 gives 0.9, which turns the bar accent-coloured, and 400 of 300 gives
                // 1.33, which is clamped to a full bar.
                val progress = (used.toFloat() / allowance).coerceIn(0f, 1f)
                Box(
                    modifier = Modifier.fillMaxWidth().height(10.dp)
                        .background(Color.White.copy(alpha = 0.18f), RoundedCornerShape(999.dp)),
                ) {
                    // fillMaxWidth(progress) makes the inner bar that fraction of the track width,
                    // so progress 0 draws nothing visible.
                    Box(
                        modifier = Modifier.fillMaxWidth(progress).height(10.dp)
                            .background(
                                if (progress >= 0.9f) BrandAccent else Color.White,
                                RoundedCornerShape(999.dp),
                            ),
                    )
                }
                Spacer(Modifier.height(6.dp))
                Text(stringResource(R.string.subscription_allowance, used, allowance),
                    color = Color.White.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Buy extra guide-minutes. Shows a live estimated total for the chosen
 *  quantity when the per-minute price is known. */
@Composable
private fun BuyMinutesCard(
    unitPrice: Double?,
    currency: String,
    busy: Boolean,
    onBuy: (Int) -> Unit,
) {
    // remember keeps the typed text across recompositions, starting at 60 minutes.
    var minutes by remember { mutableStateOf("60") }
    // An empty field gives qty 0, which disables the button and makes the estimate 0.
    val qty = minutes.toIntOrNull() ?: 0

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(stringResource(R.string.subscription_buy_minutes),
                color = BrandDeep, style = MaterialTheme.typography.titleSmall)

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                OutlinedTextField(
                    value = minutes,
                    onValueChange = { v -> minutes = v.filter { it.isDigit() }.take(6) },
                    modifier = Modifier.weight(1f),
                    label = { Text(stringResource(R.string.subscription_minutes_label)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    singleLine = true,
                )
                // The button is enabled only when qty is at least 1, so "0" or "000" cannot be
                // submitted. The click re-parses the text and skips onBuy if parsing fails.
                Button(
                    onClick = { minutes.toIntOrNull()?.let { onBuy(it) } },
                    enabled = !busy && qty >= 1,
                    colors = ButtonDefaults.buttonColors(containerColor = BrandAccent),
                ) {
                    Text(stringResource(R.string.subscription_buy))
                }
            }

            // The total is truncated by toInt, not rounded, so 7 minutes at 0.75 gives 5.25, shown
            // as 5.
            unitPrice?.let { price ->
                val total = qty * price
                Text(
                    stringResource(R.string.subscription_cost, total.toInt(), currency),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun PlanRow(
    plan: PlanDto,
    icon: ImageVector,
    isCurrent: Boolean,
    busy: Boolean,
    onSelect: () -> Unit,
) {
    // The current plan gets a primary border, tinted background and no elevation, while other rows
    // sit on the surface colour with slight elevation.
    Card(
        modifier = Modifier.fillMaxWidth().then(
            if (isCurrent) Modifier.border(2.dp, BrandPrimary, RoundedCornerShape(16.dp)) else Modifier
        ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = if (isCurrent) BrandTint else MaterialTheme.colorScheme.surface,
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = if (isCurrent) 0.dp else 1.dp),
    ) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The icon is decorative, so it has a null content description.
                Box(
                    modifier = Modifier.size(38.dp)
                        .background(BrandPrimary.copy(alpha = 0.12f), CircleShape),
                    contentAlignment = Alignment.Center,
                ) { Icon(icon, null, modifier = Modifier.size(20.dp), tint = BrandPrimary) }
                Text(plan.name, modifier = Modifier.weight(1f),
                    color = BrandPrimary, style = MaterialTheme.typography.titleMedium)
                if (isCurrent) {
                    StatusPill(stringResource(R.string.subscription_your_plan),
                        successContainer(), onSuccessContainer())
                }
            }
            // The price is truncated to a whole number, so 149.99 shows as 149. Any price of 0 or
            // below shows the free label instead.
            Text(
                if (plan.priceMonthly > 0) {
                    stringResource(R.string.subscription_price,
                        plan.priceMonthly.toInt(), plan.currency)
                } else stringResource(R.string.subscription_free),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(stringResource(R.string.subscription_plan_minutes, plan.monthlyTourMinutes),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
            Text(stringResource(R.string.subscription_plan_listeners, plan.maxListenersPerTour),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)

            // The current plan has no switch button, so onSelect can only fire for a different
            // plan.
            if (!isCurrent) {
                Spacer(Modifier.height(4.dp))
                // busy is the screen-wide flag, so while any action runs every non-current row
                // shows its loading state and is disabled, not only the tapped one.
                LoadingButton(
                    stringResource(R.string.subscription_switch, plan.name),
                    loading = busy, enabled = !busy, onClick = onSelect,
                    height = 44.dp,
                    colors = ButtonDefaults.buttonColors(containerColor = BrandPrimary),
                )
            }
        }
    }
}
