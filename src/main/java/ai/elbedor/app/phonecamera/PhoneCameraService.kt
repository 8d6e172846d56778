package ai.elbedor.app.phonecamera

import ai.elbedor.app.ElbedorApplication
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Phone-Camera broadcast foreground service: keeps streaming with the activity backgrounded and the
 * screen off.
 *
 * Start goes through [start], which returns whether startForegroundService() was accepted, so the
 * caller can handle a refusal.
 */
class PhoneCameraService : Service() {

    // Acquired by onStartCommand and released by onDestroy.
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * The broadcast-state watcher, which stops this service once the broadcast service is no
     * longer needed. Cancelled in onDestroy.
     */
    private var watcher: Job? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val cameraName = intent?.getStringExtra(EXTRA_CAMERA_NAME).orEmpty()
        // Foreground service types are only passed from API 30; older releases get 0.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
        else 0

        val app = application as ElbedorApplication

        try {
            // Must follow startForegroundService() promptly; both catches end this start without
            // running the broadcast.
            ServiceCompat.startForeground(
                this, PhoneCameraNotifications.BROADCAST_NOTIFICATION_ID,
                PhoneCameraNotifications.broadcast(this, cameraName), type,
            )
        } catch (error: IllegalStateException) {
            // Promotion to the foreground was refused.
            app.onBroadcastServiceRefused()
            // stopSelf(startId) only stops the service if no later start has arrived since.
            stopSelf(startId)
            return START_NOT_STICKY
        } catch (error: SecurityException) {
            // The declared service types lack their permissions.
            app.onBroadcastServiceRefused()
            stopSelf(startId)
            return START_NOT_STICKY
        }
        acquireWakeLock()
        // A repeated start replaces the watcher, so only the newest startId is used to stop.
        watcher?.cancel()
        watcher = app.appScope.launch {
            // Suspends until the flow first emits false; if its first value is already false, the
            // service stops right away.
            app.isBroadcastServiceNeeded.first { needed -> !needed }
            stopSelf(startId)
        }
        // Not sticky: the system does not restart the service after its process is killed.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        watcher?.cancel()
        // Held check first: release() on an unheld WakeLock throws.
        wakeLock?.takeIf { it.isHeld }?.release()
        wakeLock = null
        super.onDestroy()
    }

    private fun acquireWakeLock() {
        if (wakeLock?.isHeld == true) return
        val powerManager = getSystemService(PowerManager::class.java) ?: return
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG).apply {
            // Not reference counted, so the single release in onDestroy frees it however often
            // acquire ran.
            setReferenceCounted(false)
            acquire()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val EXTRA_CAMERA_NAME = "cameraName"
        private const val WAKE_LOCK_TAG = "elbedor:phone-camera"

        /**
         * Returns false instead of throwing when the system refuses the start, such as from the
         * background.
         */
        fun start(context: Context, cameraName: String): Boolean {
            val intent = Intent(context, PhoneCameraService::class.java).putExtra(EXTRA_CAMERA_NAME, cameraName)
            return try {
                ContextCompat.startForegroundService(context, intent)
                true
            } catch (error: IllegalStateException) {
                // ForegroundServiceStartNotAllowedException extends this
                false
            } catch (error: SecurityException) {
                false
            }
        }
    }
}
