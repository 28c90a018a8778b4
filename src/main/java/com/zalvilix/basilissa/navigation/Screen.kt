package com.zalvilix.basilissa.navigation

import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Each route is a template; a name in braces must match the argument key destinations read, such
 * as "phoneNumber".
 */
sealed class Screen(val route: String) {
    object Splash : Screen("splash")
    object Auth : Screen("auth")
    object Otp : Screen("otp/{phoneNumber}") {
        /**
         * Encoding keeps a value inside one path segment: "+1 555" becomes "%2B1+555", and a slash
         * becomes "%2F".
         */
        fun createRoute(phoneNumber: String) = "otp/${URLEncoder.encode(phoneNumber, StandardCharsets.UTF_8.toString())}"
    }
    object Home : Screen("home/{phoneNumber}") {
        fun createRoute(phoneNumber: String) = "home/${URLEncoder.encode(phoneNumber, StandardCharsets.UTF_8.toString())}"
    }
    object Profile : Screen("profile/{phoneNumber}") {
        fun createRoute(phoneNumber: String) = "profile/${URLEncoder.encode(phoneNumber, StandardCharsets.UTF_8.toString())}"
    }
    object PersonalInfo : Screen("personal_info/{phoneNumber}") {
        fun createRoute(phoneNumber: String) = "personal_info/${URLEncoder.encode(phoneNumber, StandardCharsets.UTF_8.toString())}"
    }
    object History : Screen("history/{phoneNumber}") {
        fun createRoute(phoneNumber: String) = "history/${URLEncoder.encode(phoneNumber, StandardCharsets.UTF_8.toString())}"
    }
    object Earnings : Screen("earnings/{phoneNumber}") {
        fun createRoute(phoneNumber: String) = "earnings/${URLEncoder.encode(phoneNumber, StandardCharsets.UTF_8.toString())}"
    }
    object Notifications : Screen("notifications")
    object Settings : Screen("settings")
    object Emergency : Screen("emergency")
    object DeliveryDetails : Screen("delivery_details/{deliveryId}") {
        fun createRoute(deliveryId: String) = "delivery_details/${URLEncoder.encode(deliveryId, StandardCharsets.UTF_8.toString())}"
    }
    /**
     * commission and orderTotal go in unencoded through Double.toString: 2.5 and 30.0 give
     * ".../2.5/30.0", while 10000000.0 appears as "1.0E7".
     */
    object DeliverySuccess : Screen("delivery_success/{orderId}/{customerName}/{deliveryAddress}/{commission}/{orderTotal}") {
        fun createRoute(orderId: String, customerName: String, deliveryAddress: String, commission: Double, orderTotal: Double) = 
            "delivery_success/${URLEncoder.encode(orderId, StandardCharsets.UTF_8.toString())}/${URLEncoder.encode(customerName, StandardCharsets.UTF_8.toString())}/${URLEncoder.encode(deliveryAddress, StandardCharsets.UTF_8.toString())}/$commission/$orderTotal"
    }
}
