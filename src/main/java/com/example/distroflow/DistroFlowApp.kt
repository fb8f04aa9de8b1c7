/*
 * Builds the app's root navigation from the signed-in user held by AuthViewModel. While the user
 * has no role, only a splash-then-login graph is shown. Once a role appears, a Scaffold replaces
 * that graph, and its bottom bar and start destination depend on the role. Rep and manager screens
 * are all registered in one NavHost, so both roles share one graph but start at different homes.
 * DistroFlowBottomNav highlights the item matching the current destination and switches tabs with
 * saved state, except for the home dashboards, which always open fresh.
 */
package com.example.distroflow

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assignment
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Message
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Route
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavController
import androidx.navigation.NavDestination.Companion.hierarchy
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.example.distroflow.domain.model.Role
import com.example.distroflow.navigation.AppDestinations
import com.example.distroflow.ui.auth.LoginScreen
import com.example.distroflow.ui.auth.SplashScreen
import com.example.distroflow.ui.manager.ManagerAssignmentsScreen
import com.example.distroflow.ui.manager.ManagerHomeScreen
import com.example.distroflow.ui.manager.ManagerLiveLocationScreen
import com.example.distroflow.ui.manager.ManagerMessagesScreen
import com.example.distroflow.ui.orders.ManagerProfileScreen
import com.example.distroflow.ui.orders.OrderDetailScreen
import com.example.distroflow.ui.orders.OrderHistoryScreen
import com.example.distroflow.ui.orders.RepProfileScreen
import com.example.distroflow.ui.products.ProductCatalogScreen
import com.example.distroflow.ui.rep.CreateOrderScreen
import com.example.distroflow.ui.rep.DealerProfileScreen
import com.example.distroflow.ui.rep.RepCheckInScreen
import com.example.distroflow.ui.rep.RepDealerRouteScreen
import com.example.distroflow.ui.rep.RepHomeScreen
import com.example.distroflow.ui.rep.RepReturnsScreen
import com.example.distroflow.ui.rep.RepVisitsScreen

// Bottom navigation items for sales reps
val repBottomNavItems = listOf(
    ScreenInfo(AppDestinations.RepHome, Icons.Default.Home, "Home"),
    ScreenInfo(AppDestinations.RepDealerRoute, Icons.Default.Route, "Routes"),
    ScreenInfo(AppDestinations.RepVisits, Icons.Default.Place, "Visits"),
    ScreenInfo(AppDestinations.CreateOrder, Icons.Default.ShoppingCart, "Order"),
    ScreenInfo(AppDestinations.RepProfile, Icons.Default.Person, "Profile")
)

// Bottom navigation items for managers and admins
val managerBottomNavItems = listOf(
    ScreenInfo(AppDestinations.ManagerHome, Icons.Default.Home, "Home"),
    ScreenInfo(AppDestinations.ManagerAssignments, Icons.Default.Assignment, "Manage"),
    ScreenInfo(AppDestinations.ManagerLive, Icons.Default.LocationOn, "Live"),
    ScreenInfo(AppDestinations.ManagerMessages, Icons.Default.Message, "Messages"),
    ScreenInfo(AppDestinations.ManagerProfile, Icons.Default.Person, "Profile")
)

@Composable
fun DistroFlowApp() {
    // The same remembered controller is handed to whichever of the two NavHosts the role branch
    // composes.
    val navController = rememberNavController()
    val authViewModel: AuthViewModel = viewModel()
    
    // Both flows are collected as Compose state, so a change to the user recomposes this function
    // and can swap the whole navigation graph.
    val user by authViewModel.user.collectAsState()
    val authUiState by authViewModel.authUiState.collectAsState()

    val role = user?.role
    // A null user and a user whose role is null both land in the signed-out graph.
    if (role == null) {
        NavHost(
            navController = navController,
            startDestination = AppDestinations.Splash.route
        ) {
            composable(AppDestinations.Splash.route) {
                SplashScreen(
                    onSplashFinished = {
                        navController.navigate(AppDestinations.Login.route) {
                            // Removing the splash entry inclusively means Back from the login
                            // screen does not return to the splash.
                            popUpTo(AppDestinations.Splash.route) { inclusive = true }
                        }
                    }
                )
            }
            composable(AppDestinations.Login.route) {
                // Login only calls the ViewModel and never navigates; the switch to the signed-in
                // graph happens when the collected user gains a role.
                LoginScreen(
                    authState = authUiState,
                    onLogin = { email, password -> authViewModel.login(email, password) }
                )
            }
        }
    } else {
        // Both when expressions are used as values without an else, so every Role value must be
        // mapped; a new role will not compile until it is added to each.
        val startDestination = when (role) {
            Role.SALES_REP -> AppDestinations.RepHome.route
            Role.SALES_MANAGER, Role.ADMIN -> AppDestinations.ManagerHome.route
        }

        val bottomNavItems = when (role) {
            Role.SALES_REP -> repBottomNavItems
            Role.SALES_MANAGER, Role.ADMIN -> managerBottomNavItems
        }

        // The Scaffold's inner padding is applied to the NavHost so screen content is not drawn
        // under the bottom bar.
        Scaffold(
            bottomBar = { DistroFlowBottomNav(navController, bottomNavItems) },
        ) { innerPadding ->
            NavHost(
                navController = navController,
                startDestination = startDestination,
                modifier = Modifier.padding(innerPadding)
            ) {
                // The home actions push check-in, catalog and returns onto the current tab's back
                // stack; none of these are bottom bar items.
                composable(AppDestinations.RepHome.route) {
                    RepHomeScreen(
                        onStartRoute = { navController.navigate(AppDestinations.RepCheckIn.route) },
                        onOpenCatalog = { navController.navigate(AppDestinations.ProductCatalog.route) },
                        onOpenReturns = { navController.navigate(AppDestinations.RepReturns.route) })
                }
                composable(AppDestinations.RepCheckIn.route) {
                    RepCheckInScreen()
                }
                composable(AppDestinations.RepDealerRoute.route) {
                    RepDealerRouteScreen(
                        onDealerClick = { navController.navigate(AppDestinations.RepDealerDetails.createRoute(it.id)) }
                    )
                }
                // The argument is read back under the same name declared in navArgument; if it is
                // missing, DealerProfileScreen receives an empty string.
                composable(
                    route = AppDestinations.RepDealerDetails.route,
                    arguments = listOf(navArgument("dealerId") { type = NavType.StringType })
                ) { backStackEntry ->
                    val dealerId = backStackEntry.arguments?.getString("dealerId")
                    // Create Order receives the possibly null dealerId directly, so the order
                    // screen opens with this dealer preselected when one was passed.
                    DealerProfileScreen(
                        dealerId = dealerId.orEmpty(),
                        onCreateOrder = { navController.navigate(AppDestinations.CreateOrder.createRoute(dealerId)) },
                        onCheckIn = { navController.navigate(AppDestinations.RepCheckIn.route) },
                        onBack = { navController.popBackStack() }
                    )
                }
                // Visits and returns take no callbacks, so they cannot navigate through this
                // controller.
                composable(AppDestinations.RepVisits.route) { RepVisitsScreen() }
                composable(AppDestinations.RepReturns.route) { RepReturnsScreen() }
                composable(AppDestinations.RepProfile.route) {
                    // Logout is delegated to the ViewModel; this graph is replaced only when the
                    // collected user's role becomes null.
                    RepProfileScreen(user = authViewModel.user.collectAsState().value, onLogout = { authViewModel.logout() }, onNavigateToHistory = { navController.navigate(AppDestinations.OrderHistory.route) })
                }
                composable(AppDestinations.OrderHistory.route) {
                    // Each history row navigates to a detail route built from that order's id.
                    OrderHistoryScreen(onOrderClick = { navController.navigate(AppDestinations.OrderDetail.createRoute(it.id)) })
                }
                composable(
                    route = AppDestinations.OrderDetail.route,
                    arguments = listOf(navArgument("orderId") { type = NavType.StringType })
                ) { backStackEntry ->
                    val orderId = backStackEntry.arguments?.getString("orderId")
                    // A missing orderId becomes an empty string, and Back pops to the history
                    // list.
                    OrderDetailScreen(orderId = orderId.orEmpty(), onBack = { navController.popBackStack() })
                }
                // ManagerHomeScreen passes raw route strings to navigate, so each one must match a
                // route registered in this NavHost; otherwise the Navigation library throws.
                composable(AppDestinations.ManagerHome.route) { ManagerHomeScreen(onNavigate = { navController.navigate(it) }) }
                composable(AppDestinations.ManagerAssignments.route) { 
                    ManagerAssignmentsScreen()
                }
                composable(AppDestinations.ManagerLive.route) { 
                    ManagerLiveLocationScreen()
                }
                composable(AppDestinations.ManagerMessages.route) { ManagerMessagesScreen() }
                composable(AppDestinations.ManagerProfile.route) { 
                    // The manager profile reads the same user flow as the rep profile but offers
                    // no history link.
                    ManagerProfileScreen(user = authViewModel.user.collectAsState().value, onLogout = { authViewModel.logout() }) 
                }
                // The dealer is an optional query argument so the order screen can open with or without one
                composable(
                    route = AppDestinations.CreateOrder.route + "?dealerId={dealerId}",
                    arguments = listOf(navArgument("dealerId") { type = NavType.StringType; nullable = true; defaultValue = null })
                ) { backStackEntry ->
                    val dealerId = backStackEntry.arguments?.getString("dealerId")
                    // Without a dealer id, or with one the rep is not assigned, the ViewModel
                    // selects the rep's first dealer.
                    CreateOrderScreen(
                        preSelectedDealerId = dealerId,
                        onBack = { navController.popBackStack() }
                    )
                }
                // In this graph the catalog is reached only through RepHome's onOpenCatalog.
                composable(AppDestinations.ProductCatalog.route) {
                     ProductCatalogScreen()
                }
            }
        }
    }
}

/**
 * Draws one NavigationBarItem per entry. An item is selected when the current destination or any
 * parent graph matches its route, and taps navigate so that tabs do not stack on one another.
 */
@Composable
fun DistroFlowBottomNav(
    navController: NavController,
    items: List<ScreenInfo>
) {
    NavigationBar {
        // Observing the back stack as state recomposes the bar after every navigation, which keeps
        // the selected item in sync.
        val navBackStackEntry by navController.currentBackStackEntryAsState()
        val currentDestination = navBackStackEntry?.destination

        items.forEach { screen ->
            val isCreateOrder = screen.destination is AppDestinations.CreateOrder
            // The order route carries query arguments, so it is matched by prefix
            val selected = currentDestination?.hierarchy?.any {
                 // The registered order route is CreateOrder.route followed by
                 // ?dealerId={dealerId}, so an equality test always fails; the prefix test passes
                 // whether or not a dealer was passed.
                 if (isCreateOrder) {
                     it.route?.startsWith(AppDestinations.CreateOrder.route) == true
                 } else {
                     // Every other tab is registered under exactly its destination route, so plain
                     // equality is enough.
                     it.route == screen.destination.route
                 }
            } == true

            // The icon has no content description because the text label beside it already names
            // the item.
            NavigationBarItem(
                icon = { Icon(screen.icon, contentDescription = null) },
                label = { Text(screen.label) },
                selected = selected,
                onClick = {
                    val isRootDashboard = screen.destination.route == AppDestinations.RepHome.route || 
                                          screen.destination.route == AppDestinations.ManagerHome.route

                    val targetRoute = if (isCreateOrder) {
                        // Opening the order tab from the bar passes no dealer, so the screen falls
                        // back to the ViewModel's default dealer.
                        AppDestinations.CreateOrder.createRoute()
                    } else {
                        // Tab routes other than the order route carry no arguments, so the bare
                        // route is the navigation target.
                        screen.destination.route
                    }

                    navController.navigate(targetRoute) {
                        // Popping to the graph's start destination, which is the role's home,
                        // keeps at most one tab's stack above home; saveState keeps the popped
                        // tab's back stack for a later restore.
                        popUpTo(navController.graph.findStartDestination().id) {
                            saveState = true
                        }
                        // Reselecting the current tab does not push a second copy of it.
                        launchSingleTop = true
                        // Home dashboards always open fresh instead of restoring saved state
                        restoreState = !isRootDashboard 
                    }
                }
            )
        }
    }
}
