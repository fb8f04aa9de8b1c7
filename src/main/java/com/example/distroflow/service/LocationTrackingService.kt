/*
 * Foreground service whose only work is to keep the location repository's live flow collected,
 * started and stopped through the companion helpers. Each start command re-posts the notification,
 * but the collection is launched only once per service instance. Destroying the service cancels
 * the scope, which ends the collection.
 */
package com.example.distroflow.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.example.distroflow.AppGraph
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that keeps collecting device fixes while the rep is checked in. Each fix is
 * stored in Room by the location repository, where LocationUploadWorker picks it up.
 */
class LocationTrackingService : Service() {
    /**
     * SupervisorJob keeps one failing child from cancelling the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Non-null once collection has started and never reset afterwards.
     */
    private var tracking: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Creating a channel whose id already exists does not make a second one, so repeating this
        // on every start is harmless.
        getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Location tracking", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Tracking your route")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .build()
        // From Android Q the foreground type is passed explicitly, and location is the type used
        // here. startForeground has to follow startForegroundService quickly, which is why it
        // comes before any other work.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // onStartCommand runs again on every startService call, and this check keeps the
        // collection to a single one.
        if (tracking == null) {
            AppGraph.initialize(applicationContext)
            // The empty collector discards every value; collecting only keeps the upstream flow
            // active. AppGraph is initialized first because the service can start without the rest
            // of the app having run.
            tracking = scope.launch { AppGraph.locationRepository.getLiveLocation().collect { } }
        }
        // START_STICKY asks the system to recreate the service after killing it; the restart's
        // null intent is never read here.
        return START_STICKY
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val CHANNEL_ID = "location_tracking"
        const val NOTIFICATION_ID = 1001

        /**
         * startForegroundService is required from Android O for a service that then calls
         * startForeground.
         */
        fun startService(context: Context) =
            ContextCompat.startForegroundService(context, Intent(context, LocationTrackingService::class.java))

        fun stopService(context: Context) =
            context.stopService(Intent(context, LocationTrackingService::class.java))
    }
}
