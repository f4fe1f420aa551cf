/*
 * Builds the app's single navigation graph, from login and registration through the home, tour,
 * roster, plan, reports and account screens. The signed-in user from SessionViewModel decides
 * which bottom-bar tabs appear, and one bottom-bar lambda is shared by every screen that shows it.
 * ActiveTourHolder is the state shared between the home and tour screens: home stores the created
 * tour before opening "tour", and ending a tour or logging out clears it. Login, registration
 * success and tour end all reset the back stack, so Back cannot return to a screen from a finished
 * flow.
 */
package com.pelranor.guidewave.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController

import com.pelranor.guidewave.R
import com.pelranor.guidewave.data.api.TourCreatedDto
import com.pelranor.guidewave.data.api.UserDto
import com.pelranor.guidewave.domain.ActiveTourHolder
import com.pelranor.guidewave.ui.company.CompanyRoute
import com.pelranor.guidewave.ui.components.BottomNavItem
import com.pelranor.guidewave.ui.components.GuideWaveBottomNav
import com.pelranor.guidewave.ui.home.HomeRoute
import com.pelranor.guidewave.ui.login.LoginRoute
import com.pelranor.guidewave.ui.profile.ProfileRoute
import com.pelranor.guidewave.ui.register.RegisterRoute
import com.pelranor.guidewave.ui.reports.ReportsRoute
import com.pelranor.guidewave.ui.subscription.SubscriptionRoute
import com.pelranor.guidewave.ui.tour.ActiveTourRoute

/**
 * Tabs keep a fixed order: broadcast and tours first, then the optional roster and plan tabs, then
 * account last. A user with both flags set gets five tabs, and a user with neither gets three.
 */
private fun bottomNavItems(user: UserDto): List<BottomNavItem> {
    val items = mutableListOf(
        BottomNavItem("home", R.string.nav_broadcast, Icons.Filled.Mic),
        BottomNavItem("reports", R.string.nav_tours, Icons.Filled.History),
    )
    if (user.isCompanyOwner) items += BottomNavItem("company", R.string.nav_roster, Icons.Filled.Groups)
    if (user.isIndividualGuide) items += BottomNavItem("subscription", R.string.nav_plan, Icons.Filled.Payments)
    items += BottomNavItem("profile", R.string.nav_account, Icons.Filled.Settings)
    return items
}

// Navigates to home and clears the whole back stack.
private fun NavHostController.toHomeFresh() {
    // launchSingleTop keeps a second home entry from being stacked if home is already on top.
    navigate("home") { popUpTo(0) { inclusive = true }; launchSingleTop = true }
}

@Composable
fun GuideWaveNavHost(
    startDestination: String,
    activeTourHolder: ActiveTourHolder,
    navController: NavHostController = rememberNavController(),
) {
    val session: SessionViewModel = hiltViewModel()
    val user by session.user.collectAsStateWithLifecycle()
    val backStack by navController.currentBackStackEntryAsState()
    val currentRoute = backStack?.destination?.route
    // Recomputed on each recomposition, so a change to the session user updates the tabs at once.
    val navItems = bottomNavItems(user)

    // Home, reports, company roster, profile and subscription screens render the bottom navigation.
    val bottomNav: @Composable () -> Unit = {
        GuideWaveBottomNav(
            items = navItems,
            currentRoute = currentRoute,
            onNavigate = { route ->
                navController.navigate(route) {
                    // Keeping home as the base means Back from any tab returns to home, not to the
                    // previously selected tab.
                    popUpTo("home") { saveState = true }
                    // saveState stores the popped tab's screen state, and restoreState brings back
                    // a tab's saved state when it is selected again. Tapping the current tab does
                    // not push a duplicate entry.
                    launchSingleTop = true
                    restoreState = true
                }
            },
        )
    }

    NavHost(navController = navController, startDestination = startDestination) {
        composable("login") {
            LoginRoute(
                onHome = { navController.toHomeFresh() },
                onRegisterIndividual = { navController.navigate("register/individual") },
                onRegisterCompany = { navController.navigate("register/company") },
            )
        }
        composable("register/individual") {
            RegisterRoute(company = false, onCreated = { navController.toHomeFresh() }, onBack = { navController.popBackStack() })
        }
        composable("register/company") {
            RegisterRoute(company = true, onCreated = { navController.toHomeFresh() }, onBack = { navController.popBackStack() })
        }
        composable("home") {
            HomeRoute(
                onStart = { created ->
                    activeTourHolder.set(created)
                    navController.navigate("tour")
                },
                onLogout = {
                    activeTourHolder.clear()
                    navController.navigate("login") { popUpTo(0) { inclusive = true } }
                },
                onCompany = { navController.navigate("company") },
                onProfile = { navController.navigate("profile") },
                onSubscription = { navController.navigate("subscription") },
                onReports = { navController.navigate("reports") },
                bottomBar = bottomNav,
            )
        }
        composable("tour") {
            val created: TourCreatedDto? by activeTourHolder.tour.collectAsStateWithLifecycle()
            // Keyed on the tour value, this runs whenever the holder empties while this screen is
            // shown and returns the user to a fresh home.
            LaunchedEffect(created) { if (created == null) navController.toHomeFresh() }
            // Copying the delegated value into a local val lets the null check smart-cast it.
            // While the value is null nothing is drawn here until the effect navigates away.
            val tour = created
            if (tour != null) {
                ActiveTourRoute(
                    created = tour,
                    onEnd = { activeTourHolder.clear(); navController.toHomeFresh() },
                )
            }
        }
        composable("company") {
            CompanyRoute(onBack = { navController.popBackStack() }, bottomBar = bottomNav)
        }
        composable("profile") {
            ProfileRoute(
                onBack = { navController.popBackStack() },
                onLogout = {
                    activeTourHolder.clear()
                    navController.navigate("login") { popUpTo(0) { inclusive = true } }
                },
                bottomBar = bottomNav,
            )
        }
        composable("subscription") {
            SubscriptionRoute(onBack = { navController.popBackStack() }, bottomBar = bottomNav)
        }
        composable("reports") {
            ReportsRoute(onBack = { navController.popBackStack() }, bottomBar = bottomNav)
        }
    }
}
