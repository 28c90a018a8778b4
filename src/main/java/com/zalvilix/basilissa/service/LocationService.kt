/*
 * Runs a foreground service that, once started with a driver id, receives fused location fixes and
 * writes each one to the driver's node in Firebase Realtime Database and, when a delivery id is
 * set, to that delivery's node as well. The companion's start and stop helpers send intents that
 * onStartCommand reads. A stop intent unregisters the callback and ends the service. Any other
 * intent stores the ids, posts the notification and registers for updates. The started flag and
 * the two id fields are the state shared between these calls and the callback, which runs on the
 * main looper.
 */
package com.zalvilix.basilissa.service

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.zalvilix.basilissa.MainActivity
import com.zalvilix.basilissa.R
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue

/**
 * Foreground service that streams the driver's live coordinates to Firebase
 * while they are on a delivery.
 *
 * Lifecycle is controlled via Intents:
 *  - [ACTION_START]: start or resume tracking for a driver and delivery.
 *  - [ACTION_STOP]: stop tracking and remove the foreground notification.
 *
 * Updates are requested every ~12 seconds with high accuracy.
 */
class LocationService : Service() {

    /**
     * Created in onCreate, so it is set before onStartCommand runs; every call goes through ?. so
     * a null client does nothing.
     */
    private var fused: FusedLocationProviderClient? = null
    private val db: FirebaseDatabase = FirebaseDatabase.getInstance()

    /**
     * Both ids persist across start intents; an empty driverId blocks both registering for updates
     * and pushing fixes.
     */
    private var driverId: String = ""
    private var deliveryId: String = ""
    /**
     * Stops the same callback from being registered twice when several start intents arrive;
     * stopUpdates clears it so a later start registers again.
     */
    private var started = false

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // Only the newest fix in a batch is sent; a result without one is skipped.
            val loc = result.lastLocation ?: return
            pushLocation(loc)
        }
    }

    override fun onCreate() {
        super.onCreate()
        fused = LocationServices.getFusedLocationProviderClient(this)
        createChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_STOP -> {
                stopUpdates()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
                return START_NOT_STICKY
            }
            else -> {
                // A missing or empty driver extra keeps the previous driverId, so a repeat start
                // without it still tracks the same driver.
                intent?.getStringExtra(EXTRA_DRIVER_ID)?.let { if (it.isNotEmpty()) driverId = it }
                // Unlike driverId, an empty delivery extra does overwrite the stored value, which
                // turns off the per-delivery write in pushLocation; only a missing extra keeps the
                // old id.
                deliveryId = intent?.getStringExtra(EXTRA_DELIVERY_ID) ?: deliveryId
                // Runs before startUpdates so the service has entered the foreground, as Android
                // requires after startForegroundService, even when startUpdates then stops it.
                startForeground(NOTIF_ID, buildNotification())
                startUpdates()
            }
        }
        // START_STICKY lets the system restart the service with a null intent, which goes through
        // the else branch with whatever ids the fields hold.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun startUpdates() {
        // Without location permission or a driver id there is nothing to track, so the service
        // ends itself before registering.
        if (!hasLocationPermission(this) || driverId.isEmpty()) {
            stopSelf(); return
        }
        if (started) return
        started = true
        // Asks for high-accuracy fixes about every 12 s, never more often than every 6 s, and only
        // after the device has moved at least 15 m since the last one.
        val req = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 12_000L)
            .setMinUpdateIntervalMillis(6_000L)
            .setMinUpdateDistanceMeters(15f)
            .build()
        try {
            // Registration and the one-off last-known-location fetch both need permission at call
            // time; a SecurityException means it was lost after the check, so tracking stops.
            fused?.requestLocationUpdates(req, callback, Looper.getMainLooper())
            // Push the last known fix immediately.
            fused?.lastLocation?.addOnSuccessListener { it?.let { loc -> pushLocation(loc) } }
        } catch (e: SecurityException) {
            Log.e(TAG, "Location permission revoked", e)
            stopSelf()
        }
    }

    private fun stopUpdates() {
        started = false
        // Any failure while unregistering is ignored, so the stop path goes on to stopForeground
        // and stopSelf.
        try { fused?.removeLocationUpdates(callback) } catch (_: Exception) {}
    }

    private fun pushLocation(loc: Location) {
        if (driverId.isEmpty()) return
        // ServerValue.TIMESTAMP is filled in with the server's clock on write, so updatedAt does
        // not depend on the device's time.
        val payload = mapOf(
            "lat" to loc.latitude,
            "lng" to loc.longitude,
            "accuracy" to loc.accuracy,
            "speed" to loc.speed,
            "heading" to loc.bearing,
            "updatedAt" to ServerValue.TIMESTAMP
        )
        // setValue replaces the whole node, so any field from an earlier write that is not in this
        // map is removed.
        db.getReference("deliveryBoys/$driverId/location").setValue(payload)
        if (deliveryId.isNotEmpty()) {
            db.getReference("deliveries/$deliveryId/driverLocation").setValue(payload)
        }
    }

    private fun createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Channels exist only from Android O, so older versions skip this; low importance
            // keeps the persistent notification silent.
            val channel = NotificationChannel(
                CHANNEL_ID,
                "Delivery tracking",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "Shares your location while you are on a delivery"
            }
            val mgr = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            mgr.createNotificationChannel(channel)
        }
    }

    private fun buildNotification(): Notification {
        // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions; tapping the
        // notification opens MainActivity.
        val tap = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Sharing your location")
            .setContentText("Your delivery is being tracked")
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .setContentIntent(tap)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val TAG = "LocationService"
        private const val CHANNEL_ID = "dispatch_location"
        private const val NOTIF_ID = 42
        const val ACTION_START = "com.zalvilix.basilissa.LOCATION_START"
        const val ACTION_STOP = "com.zalvilix.basilissa.LOCATION_STOP"
        const val EXTRA_DRIVER_ID = "driverId"
        const val EXTRA_DELIVERY_ID = "deliveryId"

        /**
         * Either fine or coarse permission is enough.
         */
        fun hasLocationPermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

        /** Start/resume the tracking service for the given driver and delivery. */
        fun start(context: Context, driverId: String, deliveryId: String) {
            // Checks the same conditions as startUpdates before launching, so no foreground
            // service is started only to stop itself at once.
            if (driverId.isEmpty() || !hasLocationPermission(context)) return
            val intent = Intent(context, LocationService::class.java).apply {
                action = ACTION_START
                putExtra(EXTRA_DRIVER_ID, driverId)
                putExtra(EXTRA_DELIVERY_ID, deliveryId)
            }
            ContextCompat.startForegroundService(context, intent)
        }

        /** Stops the tracking service. */
        fun stop(context: Context) {
            val intent = Intent(context, LocationService::class.java).apply {
                action = ACTION_STOP
            }
            // Any exception from startService is swallowed, so calling stop when the service
            // cannot be reached does nothing.
            try { context.startService(intent) } catch (_: Exception) {}
        }
    }
}
