/*
 * Holds the app's navigation destinations as objects of one sealed class, each with a route
 * pattern whose brace-wrapped names mark path arguments. Destinations with arguments add a
 * createRoute that fills the placeholders in order, encoding text with Uri.encode so each value
 * stays one path segment; the others are reached by their route unchanged.
 */
package com.zalvilix.basilissa.navigation

import android.net.Uri

sealed class Screen(val route: String) {
    object Splash : Screen("splash")
    object Auth : Screen("auth")
    object Otp : Screen("otp/{phoneNumber}") {
        /**
         * Encoding keeps a value inside one path segment: "+1 555" becomes "%2B1%20555", and a
         * slash becomes "%2F". Navigation decodes the argument once, which gives the value back.
         */
        fun createRoute(phoneNumber: String) = "otp/${Uri.encode(phoneNumber)}"
    }
    object Home : Screen("home/{phoneNumber}") {
        fun createRoute(phoneNumber: String) = "home/${Uri.encode(phoneNumber)}"
    }
    object Profile : Screen("profile/{phoneNumber}") {
        fun createRoute(phoneNumber: String) = "profile/${Uri.encode(phoneNumber)}"
    }
    object PersonalInfo : Screen("personal_info/{phoneNumber}") {
        fun createRoute(phoneNumber: String) = "personal_info/${Uri.encode(phoneNumber)}"
    }
    object History : Screen("history/{phoneNumber}") {
        fun createRoute(phoneNumber: String) = "history/${Uri.encode(phoneNumber)}"
    }
    object Earnings : Screen("earnings/{phoneNumber}") {
        fun createRoute(phoneNumber: String) = "earnings/${Uri.encode(phoneNumber)}"
    }
    object Notifications : Screen("notifications")
    object Settings : Screen("settings")
    object Emergency : Screen("emergency")
    /**
     * Delivery IDs are encoded like phone numbers, so an ID containing a slash still matches the
     * single {deliveryId} segment.
     */
    object DeliveryDetails : Screen("delivery_details/{deliveryId}") {
        fun createRoute(deliveryId: String) = "delivery_details/${Uri.encode(deliveryId)}"
    }
    /**
     * The two Doubles go in unencoded; their string forms, such as 12.5 or -3.0, hold no slash, so
     * the five values fill the five segments in order.
     */
    object DeliverySuccess : Screen("delivery_success/{orderId}/{customerName}/{deliveryAddress}/{commission}/{orderTotal}") {
        fun createRoute(orderId: String, customerName: String, deliveryAddress: String, commission: Double, orderTotal: Double) = 
            "delivery_success/${Uri.encode(orderId)}/${Uri.encode(customerName)}/${Uri.encode(deliveryAddress)}/$commission/$orderTotal"
    }
}
