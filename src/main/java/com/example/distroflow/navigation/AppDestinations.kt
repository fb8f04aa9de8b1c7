/*
 * Route strings for the navigation graph. Plain objects are used as-is, and the ones with an
 * argument supply createRoute to fill in the placeholder.
 */
package com.example.distroflow.navigation

/**
 * Every route of the app. Destinations with arguments build their concrete route with createRoute.
 */
sealed class AppDestinations(val route: String) {
    data object Splash : AppDestinations("splash")
    data object Login : AppDestinations("login")

    data object RepHome : AppDestinations("rep_home")
    data object RepCheckIn : AppDestinations("rep_check_in")
    data object RepDealerRoute : AppDestinations("rep_dealer_route")
    /**
     * The pattern's {dealerId} placeholder must match createRoute, for example createRoute("7")
     * gives rep_dealer_details/7. The id is inserted without escaping, so it must not contain a
     * slash.
     */
    data object RepDealerDetails : AppDestinations("rep_dealer_details/{dealerId}") {
        fun createRoute(dealerId: String) = "rep_dealer_details/$dealerId"
    }
    data object RepVisits : AppDestinations("rep_visits")
    data object RepReturns : AppDestinations("rep_returns")
    data object RepProfile : AppDestinations("rep_profile")
    data object OrderHistory : AppDestinations("order_history")
    /**
     * createRoute("15") gives order_detail/15, matching the {orderId} placeholder.
     */
    data object OrderDetail : AppDestinations("order_detail/{orderId}") {
        fun createRoute(orderId: String) = "order_detail/$orderId"
    }
    data object CreateOrder : AppDestinations("create_order") {
        /**
         * With no id the plain route comes back; with "42" the result is create_order?dealerId=42.
         * The dealer is therefore an optional query argument, not a path segment.
         */
        fun createRoute(dealerId: String? = null) = if (dealerId == null) route else "$route?dealerId=$dealerId"
    }
    data object ProductCatalog : AppDestinations("product_catalog")

    data object ManagerHome : AppDestinations("manager_home")
    data object ManagerAssignments : AppDestinations("manager_assignments")
    data object ManagerLive : AppDestinations("manager_live")
    data object ManagerMessages : AppDestinations("manager_messages")
    data object ManagerProfile : AppDestinations("manager_profile")
}
