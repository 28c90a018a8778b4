/*
 * Reads and writes delivery-partner data in Firebase Realtime Database under the deliveryBoys,
 * branches, clusters, deliveries, orders and users nodes, and turns raw snapshots into
 * DeliveryBoyData and DeliveryRecord values. Every suspend call runs on Dispatchers.IO and catches
 * its own exceptions, returning null, an empty list or false instead of throwing, so callers
 * cannot tell a failure from an empty result. getAssignedDeliveries is the single source for the
 * ongoing and completed lists, and the completed list feeds calculateEarnings. observeDeliveries
 * pushes the same record mapping live through a Flow. Status changes go through
 * updateDeliveryStatus, which writes the delivery first, then copies the status onto the matching
 * order and queues a notification for that order's user.
 */
package com.zalvilix.basilissa.data.repository

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.tasks.await
import kotlin.coroutines.resume

/**
 * DeliveryBoyRepository - Firebase data access for delivery boy profile and deliveries
 * 
 * Uses Firebase Realtime Database.
 * Provides real-time updates for delivery boy profile and assigned deliveries.
 */
object DeliveryBoyRepository {
    
    /**
     * Shared by every Log call in this object, so filtering logcat on it shows the debug blocks
     * below.
     */
    private const val TAG = "DeliveryBoyRepository"
    
    /**
     * Obtained once, when the object is first touched, and shared by every method, so the default
     * Firebase app must already exist by then.
     */
    internal val database: FirebaseDatabase = FirebaseDatabase.getInstance()
    
    /**
     * Get delivery boy profile by phone number (Firebase auth UID or phone)
     */
    suspend fun getDeliveryBoyByPhone(phoneNumber: String): DeliveryBoyData? = withContext(Dispatchers.IO) {
        try {
            // The whole deliveryBoys node is downloaded and scanned in memory, so the cost
            // grows with the number of profiles. The first child whose phone matches wins, and
            // later matches are ignored.
            Log.d(TAG, "========== DEBUG: getDeliveryBoyByPhone ==========")
            Log.d(TAG, "Searching with phoneNumber=$phoneNumber")
            
            // Get all delivery boys and filter locally
            val snapshot = database.getReference("deliveryBoys").get().await()
            Log.d(TAG, "Snapshot exists: ${snapshot.exists()}, childrenCount: ${snapshot.childrenCount}")
            var result: DeliveryBoyData? = null
            
            for (child in snapshot.children) {
                // A child whose value is not a map gets an empty dbPhone. When a child has
                // both fields, phoneNumber is used ahead of phone.
                val childData = child.value as? Map<*, *>
                val dbPhone = childData?.get("phoneNumber")?.toString() 
                    ?: childData?.get("phone")?.toString() 
                    ?: ""
                
                // Match phone number variations
                val normalizedInput = phoneNumber.replace(Regex("[^0-9]"), "")
                val normalizedDb = dbPhone.replace(Regex("[^0-9]"), "")
                // Any one of these five loose rules is enough. Example: input "+91 98765
                // 43210" becomes "919876543210" and stored "09876543210" stays as it is; the
                // exact, leading-0 and leading-91 rules all fail, but takeLast(10) gives
                // "9876543210" on both sides, so it matches. Numbers shorter than ten digits
                // are compared whole. An input with no digits matches, for instance, any
                // record whose phone is missing.
                val matches = normalizedDb == normalizedInput ||
                    normalizedDb == normalizedInput.removePrefix("0") ||
                    normalizedDb.removePrefix("0") == normalizedInput ||
                    normalizedDb.removePrefix("91") == normalizedInput.removePrefix("91") ||
                    normalizedDb.takeLast(10) == normalizedInput.takeLast(10)
                
                Log.d(TAG, "getDeliveryBoyByPhone: Comparing dbPhone=$dbPhone normalizedDb=$normalizedDb vs input=$phoneNumber normalizedInput=$normalizedInput matches=$matches")
                
                if (matches) {
                    // A matching child that is not a map of fields is skipped, and the search
                    // goes on to the next child.
                    val data = child.value as? Map<String, Any?> ?: continue
                    Log.d(TAG, "Found matching delivery boy: ${child.key}, name: ${data["name"]}")
                    // Missing fields become empty strings. The node key becomes id, which
                    // getDeliveryBoyById and the delivery queries use later.
                    result = DeliveryBoyData(
                        id = child.key ?: "",
                        name = data["name"]?.toString() ?: "",
                        phone = data["phoneNumber"]?.toString() ?: data["phone"]?.toString() ?: "",
                        vehicleType = data["vehicleType"]?.toString() ?: "",
                        vehicleNumber = data["vehicleNumber"]?.toString() ?: "",
                        status = data["status"]?.toString() ?: "",
                        branchId = data["branchId"]?.toString() ?: "",
                        profileImage = data["profileImage"]?.toString() ?: ""
                    )
                    break
                }
            }
            
            if (result == null) {
                Log.d(TAG, "Delivery boy not found for phone: $phoneNumber")
            }
            Log.d(TAG, "========== END DEBUG: getDeliveryBoyByPhone ==========")
            
            // Null means either no child matched or, through the catch below, the read failed.
            result
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching delivery boy by phone", e)
            null
        }
    }
    
    /**
     * Get branch name by branch ID - tries 'branches' then 'clusters' collection
     */
    suspend fun getBranchName(branchId: String): String? = withContext(Dispatchers.IO) {
        try {
            // A blank id returns null before any database read.
            if (branchId.isBlank()) return@withContext null
            
            // Try 'branches' collection first
            var doc = database.getReference("branches").child(branchId).get().await()
            if (doc.exists()) {
                // A node that exists but has no string name gives "" rather than null, so null
                // is left to mean a blank id, an id found in neither node, or an error.
                return@withContext doc.child("name")?.getValue(String::class.java) ?: ""
            }
            
            // Try 'clusters' collection
            doc = database.getReference("clusters").child(branchId).get().await()
            if (doc.exists()) {
                return@withContext doc.child("name")?.getValue(String::class.java) ?: ""
            }
            
            null
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching branch name", e)
            null
        }
    }
    
    /**
     * Get delivery boy profile by ID
     */
    suspend fun getDeliveryBoyById(deliveryBoyId: String): DeliveryBoyData? = withContext(Dispatchers.IO) {
        try {
            // Reads deliveryBoys/{deliveryBoyId} directly by key, unlike the full scan in
            // getDeliveryBoyByPhone.
            val snapshot = database.getReference("deliveryBoys").child(deliveryBoyId).get().await()
            if (snapshot.exists()) {
                // A node that holds a bare value instead of a map of fields returns null, just
                // like a missing node.
                val data = snapshot.value as? Map<String, Any?> ?: return@withContext null
                DeliveryBoyData(
                    id = snapshot.key ?: "",
                    name = data["name"]?.toString() ?: "",
                    phone = data["phoneNumber"]?.toString() ?: data["phone"]?.toString() ?: "",
                    vehicleType = data["vehicleType"]?.toString() ?: "",
                    vehicleNumber = data["vehicleNumber"]?.toString() ?: "",
                    status = data["status"]?.toString() ?: "",
                    branchId = data["branchId"]?.toString() ?: "",
                    profileImage = data["profileImage"]?.toString() ?: ""
                )
            } else null
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching delivery boy profile", e)
            null
        }
    }
    
    /**
     * Real-time delivery boy profile stream
     */
    fun observeDeliveryBoyByPhone(phoneNumber: String): Flow<DeliveryBoyData?> = callbackFlow {
        // Note: This uses one-time fetch since Realtime Database queries need exact matching
        // For real-time, you would need to set up a listener on the user document
        Log.d(TAG, "observeDeliveryBoyByPhone: Looking for phoneNumber=$phoneNumber")
        // Emits exactly one value from a single fetch, null when no profile matches. Later edits
        // to the profile are not pushed to collectors.
        val data = getDeliveryBoyByPhone(phoneNumber)
        if (data != null) {
            Log.d(TAG, "observeDeliveryBoyByPhone: Found delivery boy with id=${data.id}, branchId=${data.branchId}")
        } else {
            Log.d(TAG, "observeDeliveryBoyByPhone: Delivery boy NOT FOUND for phone $phoneNumber")
        }
        trySend(data)
        
        // Keeps the flow open, with nothing to release, until the collector cancels. callbackFlow
        // requires this call, or it fails once the block returns.
        awaitClose { }
    }
    
    /**
     * Get all assigned deliveries for delivery boy
     */
    suspend fun getAssignedDeliveries(deliveryBoyId: String): List<DeliveryRecord> = withContext(Dispatchers.IO) {
        try {
            // The server-side query returns only deliveries whose deliveryBoyId equals the
            // argument. If no answer arrives within 15 seconds, withTimeout throws, and the catch
            // below turns that into an empty list.
            withTimeout(15_000) {
                suspendCancellableCoroutine { cont ->
                    database.getReference("deliveries")
                        .orderByChild("deliveryBoyId")
                        .equalTo(deliveryBoyId)
                        .addListenerForSingleValueEvent(object : ValueEventListener {
                            // Called once with the query result. Missing fields fall back to "" or
                            // zero, so a record without assignedAt gets 0.
                            override fun onDataChange(snapshot: DataSnapshot) {
                                val list = mutableListOf<DeliveryRecord>()
                                for (child in snapshot.children) {
                                    list.add(
                                        DeliveryRecord(
                                            id = child.key ?: "",
                                            orderId = child.child("orderId").getValue(String::class.java) ?: "",
                                            customerName = child.child("customerName").getValue(String::class.java) ?: "",
                                            customerPhone = child.child("customerPhone").getValue(String::class.java) ?: "",
                                            pickupLocation = child.child("pickupLocation").getValue(String::class.java) ?: "",
                                            deliveryAddress = child.child("deliveryAddress").getValue(String::class.java) ?: "",
                                            branchId = child.child("branchId").getValue(String::class.java) ?: "",
                                            orderTotal = child.child("orderTotal").getValue(Double::class.java) ?: 0.0,
                                            deliveryFee = child.child("deliveryFee").getValue(Double::class.java) ?: 0.0,
                                            commission = child.child("commission").getValue(Double::class.java) ?: 0.0,
                                            status = child.child("status").getValue(String::class.java) ?: "",
                                            assignedAt = child.child("assignedAt").getValue(Long::class.java) ?: 0L,
                                            completedAt = child.child("completedAt").getValue(Long::class.java) ?: 0L
                                        )
                                    )
                                }
                                
                                // Newest assignment first. Example: assignedAt values 300, 0, 500
                                // come out as 500, 300, 0, so records without a time sink to the
                                // end.
                                if (list.size > 1) list.sortByDescending { it.assignedAt }
                                cont.resume(list)
                            }
                            
                            override fun onCancelled(error: DatabaseError) {
                                Log.e(TAG, "Error fetching deliveries: ${error.message}")
                                // A database error resumes with an empty list rather than an
                                // exception, so it looks the same as having no deliveries.
                                cont.resume(emptyList())
                            }
                        })
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Exception fetching deliveries", e)
            emptyList()
        }
    }
    
    /**
     * Get a single delivery by its ID
     */
    suspend fun getDeliveryById(deliveryId: String): DeliveryRecord? = withContext(Dispatchers.IO) {
        try {
            // Reads deliveries/{deliveryId} directly by key.
            val snapshot = database.getReference("deliveries").child(deliveryId).get().await()
            if (!snapshot.exists()) return@withContext null
            // Serves only as a guard: a node that is not a map of fields returns null before
            // any field is read.
            snapshot.value as? Map<*, *> ?: return@withContext null
            DeliveryRecord(
                id = snapshot.key ?: "",
                orderId = snapshot.child("orderId").getValue(String::class.java) ?: "",
                customerName = snapshot.child("customerName").getValue(String::class.java) ?: "",
                customerPhone = snapshot.child("customerPhone").getValue(String::class.java) ?: "",
                pickupLocation = snapshot.child("pickupLocation").getValue(String::class.java) ?: "",
                deliveryAddress = snapshot.child("deliveryAddress").getValue(String::class.java) ?: "",
                branchId = snapshot.child("branchId").getValue(String::class.java) ?: "",
                orderTotal = snapshot.child("orderTotal").getValue(Double::class.java) ?: 0.0,
                deliveryFee = snapshot.child("deliveryFee").getValue(Double::class.java) ?: 0.0,
                commission = snapshot.child("commission").getValue(Double::class.java) ?: 0.0,
                status = snapshot.child("status").getValue(String::class.java) ?: "",
                assignedAt = snapshot.child("assignedAt").getValue(Long::class.java) ?: 0L,
                completedAt = snapshot.child("completedAt").getValue(Long::class.java) ?: 0L
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching delivery by ID", e)
            null
        }
    }

    /**
     * Get a single delivery by orderId for resuming an active delivery.
     */
    suspend fun getDeliveryByOrderId(orderId: String): DeliveryRecord? = withContext(Dispatchers.IO) {
        // Finds the delivery through an equality query on its orderId field, not by node key.
        try {
            // Look up the delivery by its orderId field
            val snapshot = database.getReference("deliveries")
                .orderByChild("orderId")
                .equalTo(orderId)
                .get()
                .await()
            // If several deliveries share the orderId, only the first child of the query result is
            // used.
            val childData = snapshot.children.firstOrNull()
            if (childData == null || !childData.exists()) return@withContext null
            childData.value as? Map<*, *> ?: return@withContext null
            DeliveryRecord(
                id = childData.key ?: "",
                orderId = childData.child("orderId").getValue(String::class.java) ?: "",
                customerName = childData.child("customerName").getValue(String::class.java) ?: "",
                customerPhone = childData.child("customerPhone").getValue(String::class.java) ?: "",
                pickupLocation = childData.child("pickupLocation").getValue(String::class.java) ?: "",
                deliveryAddress = childData.child("deliveryAddress").getValue(String::class.java) ?: "",
                branchId = childData.child("branchId").getValue(String::class.java) ?: "",
                orderTotal = childData.child("orderTotal").getValue(Double::class.java) ?: 0.0,
                deliveryFee = childData.child("deliveryFee").getValue(Double::class.java) ?: 0.0,
                commission = childData.child("commission").getValue(Double::class.java) ?: 0.0,
                status = childData.child("status").getValue(String::class.java) ?: "",
                assignedAt = childData.child("assignedAt").getValue(Long::class.java) ?: 0L,
                completedAt = childData.child("completedAt").getValue(Long::class.java) ?: 0L
            )
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching delivery by orderId", e)
            null
        }
    }

    suspend fun getOngoingDeliveries(deliveryBoyId: String): List<DeliveryRecord> = withContext(Dispatchers.IO) {
        try {
            // Any status other than delivered or completed counts as ongoing, compared after
            // lowercasing, and that includes an empty status. "Delivered" becomes "delivered"
            // and is dropped. filter keeps the newest-first order from getAssignedDeliveries.
            getAssignedDeliveries(deliveryBoyId).filter { 
                it.status.lowercase() !in listOf("delivered", "completed") 
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching ongoing deliveries", e)
            emptyList()
        }
    }
    
    /**
     * Get completed deliveries for history/earnings
     */
    suspend fun getCompletedDeliveries(deliveryBoyId: String): List<DeliveryRecord> = withContext(Dispatchers.IO) {
        try {
            // The exact complement of the ongoing filter over the same fetched list, still
            // newest first. calculateEarnings builds all of its totals from this list.
            getAssignedDeliveries(deliveryBoyId).filter { 
                it.status.lowercase() in listOf("delivered", "completed") 
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error fetching completed deliveries", e)
            emptyList()
        }
    }
    
    /**
     * Real-time deliveries stream
     */
    fun observeDeliveries(deliveryBoyId: String): Flow<List<DeliveryRecord>> = callbackFlow {
        // The same query as getAssignedDeliveries, but kept attached instead of read once.
        val ref = database.getReference("deliveries")
            .orderByChild("deliveryBoyId")
            .equalTo(deliveryBoyId)
        
        val listener = object : ValueEventListener {
            // Called with the current data when attached and again on every change under the
            // query. Each call rebuilds the whole list, so collectors get full snapshots, not
            // diffs.
            override fun onDataChange(snapshot: DataSnapshot) {
                val list = mutableListOf<DeliveryRecord>()
                for (child in snapshot.children) {
                    list.add(
                        DeliveryRecord(
                            id = child.key ?: "",
                            orderId = child.child("orderId").getValue(String::class.java) ?: "",
                            customerName = child.child("customerName").getValue(String::class.java) ?: "",
                            customerPhone = child.child("customerPhone").getValue(String::class.java) ?: "",
                            pickupLocation = child.child("pickupLocation").getValue(String::class.java) ?: "",
                            deliveryAddress = child.child("deliveryAddress").getValue(String::class.java) ?: "",
                            branchId = child.child("branchId").getValue(String::class.java) ?: "",
                            orderTotal = child.child("orderTotal").getValue(Double::class.java) ?: 0.0,
                            deliveryFee = child.child("deliveryFee").getValue(Double::class.java) ?: 0.0,
                            commission = child.child("commission").getValue(Double::class.java) ?: 0.0,
                            status = child.child("status").getValue(String::class.java) ?: "",
                            assignedAt = child.child("assignedAt").getValue(Long::class.java) ?: 0L,
                            completedAt = child.child("completedAt").getValue(Long::class.java) ?: 0L
                        )
                    )
                }
                if (list.size > 1) list.sortByDescending { it.assignedAt }
                // trySend does not suspend inside the Firebase callback. If the flow's buffer is
                // full, this list is dropped instead of blocking.
                trySend(list)
            }
            
            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "Error listening to deliveries: ${error.message}")
                // An error emits an empty list while the flow stays open until the collector
                // cancels.
                trySend(emptyList())
            }
        }
        
        ref.addValueEventListener(listener)
        // Removes the same listener instance that was added, so updates stop once the collector
        // cancels.
        awaitClose { ref.removeEventListener(listener) }
    }
    
    /**
     * Update delivery status and auto-update order status + notify user
     */
    suspend fun updateDeliveryStatus(deliveryId: String, newStatus: String, orderId: String = ""): Boolean = withContext(Dispatchers.IO) {
        try {
            // updateChildren writes only the listed keys, so other fields of the delivery keep
            // their values.
            val updates = hashMapOf<String, Any?>(
                "status" to newStatus,
                "updatedAt" to System.currentTimeMillis()
            )
            
            // completedAt is stamped only for completed or delivered, in any letter case.
            // Other statuses leave any earlier completedAt untouched.
            if (newStatus.lowercase() == "completed" || newStatus.lowercase() == "delivered") {
                updates["completedAt"] = System.currentTimeMillis()
            }
            
            // The delivery write is awaited before the order is touched. If a later step
            // throws, the method returns false even though this write has already been
            // applied.
            database.getReference("deliveries").child(deliveryId).updateChildren(updates).await()
            
            // A blank orderId, the default, skips the order sync and the notification, so the
            // method returns true after only the delivery write.
            if (orderId.isNotBlank()) {
                val orderUpdates = hashMapOf<String, Any?>(
                    "status" to newStatus,
                    "updatedAt" to System.currentTimeMillis()
                )
                
                // picked_up becomes picking_up and delivered becomes completed on the order.
                // Any other status, such as "accepted", is copied exactly as given, including
                // its letter case.
                when (newStatus.lowercase()) {
                    "picking_up", "picked_up" -> orderUpdates["status"] = "picking_up"
                    "in_transit" -> orderUpdates["status"] = "in_transit"
                    "completed", "delivered" -> orderUpdates["status"] = "completed"
                }

                // Look up the order by its orderId field
                val matchingOrders = database.getReference("orders")
                    .orderByChild("orderId")
                    .equalTo(orderId)
                    .get()
                    .await()
                // The order is found by its orderId field, and only the first match is used.
                // If none is found, nothing more happens and the result is still true.
                val orderSnapshot = matchingOrders.children.firstOrNull()
                if (orderSnapshot != null) {
                    orderSnapshot.ref.updateChildren(orderUpdates).await()
                    Log.d(TAG, "Order status synced to $newStatus for order: $orderId")
                    
                    // Send user notification
                    val orderData = orderSnapshot.value as? Map<*, *>
                    // The recipient comes from the order's own userId field. A missing or
                    // blank value skips the notification.
                    val userId = orderData?.get("userId")?.toString()
                    if (!userId.isNullOrBlank()) {
                        // Receives the raw newStatus, not the mapped order status, so the
                        // notification wording follows the delivery status.
                        sendUserNotification(userId, newStatus, orderId)
                    }
                }
            }
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error updating delivery status", e)
            false
        }
    }
    
    /**
     * Send notification to user about order status change
     */
    internal fun sendUserNotification(userId: String, status: String, orderId: String) {
        // Picks the title and text by lowercase status. Unknown statuses get the generic text with
        // underscores turned into spaces, so "ready_for_pickup" reads "ready for pickup".
        val (title, message) = when (status.lowercase()) {
            "picking_up", "picked_up" -> Pair("Order Picked Up! 📦", "Your order $orderId has been picked up and is on its way.")
            "in_transit" -> Pair("On the Way! 🚴", "Your order $orderId is out for delivery.")
            "completed", "delivered" -> Pair("Order Delivered! 🎊", "Your order $orderId has been delivered. Enjoy your meal!")
            else -> Pair("Delivery Update", "Your order $orderId status: ${status.replace("_", " ")}")
        }
        
        // timestamp uses the device clock, and isRead starts as false for the user side to flip.
        val notificationData = mapOf(
            "title" to title,
            "message" to message,
            "type" to "order_update",
            "orderId" to orderId,
            "status" to status,
            "timestamp" to System.currentTimeMillis(),
            "isRead" to false
        )
        
        // push() adds each notification under a freshly generated key, so notifications never
        // overwrite each other. The write is not awaited: updateDeliveryStatus returns without
        // knowing whether it landed, and a failure is only logged.
        database.getReference("users").child(userId).child("notifications").push()
            .setValue(notificationData)
            .addOnSuccessListener {
                Log.d(TAG, "User notification saved for order: $orderId")
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Failed to save user notification: ${e.message}")
            }
    }
    
    /**
     * Calculate earnings for the delivery boy
     */
    suspend fun calculateEarnings(deliveryBoyId: String): EarningsData = withContext(Dispatchers.IO) {
        // Uses only delivered or completed records, fetched through getAssignedDeliveries with its
        // 15-second timeout.
        val completedDeliveries = getCompletedDeliveries(deliveryBoyId)
        
        // Get current time
        val now = System.currentTimeMillis()
        // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
        val oneDay = 24 * 60 * 60 * 1000L
        
        // Adding the device's UTC offset before taking % oneDay cuts back to midnight in the
        // device's time zone. Example: in UTC, now = 90,000,000 gives todayStart = 86,400,000.
        val todayStart = now - (now + TimeZone.getDefault().getOffset(now)) % oneDay // Start of today
        // Going back six more days makes a seven-day window that includes today. monthStart goes
        // back 29 days the same way, for thirty days.
        val weekStart = todayStart - oneDay * 6 // Start of the last 7 days including today
        val monthStart = todayStart - oneDay * 29 // Start of the last 30 days including today
        
        // Every delivery adds to each window it falls in, so today never exceeds week, week never
        // exceeds month and month never exceeds total.
        var todayEarnings = 0.0
        var weekEarnings = 0.0
        var monthEarnings = 0.0
        var totalEarnings = 0.0
        var todayDeliveries = 0
        var weekDeliveries = 0
        var monthDeliveries = 0
        var totalDeliveries = 0
        
        completedDeliveries.forEach { delivery ->
            val status = delivery.status.lowercase()
            // Repeats the completed-status filter, so only delivered or completed records reach
            // the totals.
            if (status != "delivered" && status != "completed") return@forEach
            
            // Use commission from database if set, otherwise calculate 10% of delivery fee
            val earnings = if (delivery.commission > 0) {
                delivery.commission
            } else {
                // Used when commission is zero or negative. Example: deliveryFee 40.0 with
                // commission 0 earns 4.0.
                delivery.deliveryFee * 0.1 // 10% commission
            }
            
            totalEarnings += earnings
            totalDeliveries++
            
            // A delivery counts for a period if it was completed or assigned within it
            if (delivery.completedAt >= todayStart || delivery.assignedAt >= todayStart) {
                // Either timestamp inside the window is enough, so a record with completedAt 0 but
                // assigned today still counts for today.
                todayEarnings += earnings
                todayDeliveries++
            }
            if (delivery.completedAt >= weekStart || delivery.assignedAt >= weekStart) {
                weekEarnings += earnings
                weekDeliveries++
            }
            if (delivery.completedAt >= monthStart || delivery.assignedAt >= monthStart) {
                monthEarnings += earnings
                monthDeliveries++
            }
        }
        
        // All eight figures are zero when the completed list is empty or could not be fetched.
        EarningsData(
            todayEarnings = todayEarnings,
            weekEarnings = weekEarnings,
            monthEarnings = monthEarnings,
            totalEarnings = totalEarnings,
            todayDeliveries = todayDeliveries,
            weekDeliveries = weekDeliveries,
            monthDeliveries = monthDeliveries,
            totalDeliveries = totalDeliveries
        )
    }
}
