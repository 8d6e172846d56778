/*
 * Builds the ongoing notification for a running broadcast and posts a stopped-broadcast notice.
 * Both open the LAUNCH_COMPONENT activity with an action telling it why it was opened. Each
 * builder first calls ensureChannels so its channel exists. showStopped also checks notification
 * permission first. cancelStopped removes that notice through the same id it was posted under.
 */
package ai.elbedor.app.phonecamera

import ai.elbedor.app.R
import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

object PhoneCameraNotifications {

    /**
     * Differs from RESUME_NOTIFICATION_ID so the ongoing and stopped notifications never replace
     * each other.
     */
    const val BROADCAST_NOTIFICATION_ID = 1201
    /**
     * Class name resolved inside this app's package and set as an explicit component by launch.
     */
    const val LAUNCH_COMPONENT = "ai.elbedor.app.PhoneCameraLaunch"
    /**
     * The launched activity can read the action to tell a plain open from a resume request.
     */
    const val ACTION_OPEN = "ai.elbedor.app.phonecamera.OPEN"
    const val ACTION_RESUME = "ai.elbedor.app.phonecamera.RESUME"

    private const val RESUME_NOTIFICATION_ID = 1202
    private const val CHANNEL_BROADCAST = "phone_camera_broadcast"
    /**
     * Separate channels let users mute or change each notification kind on its own.
     */
    private const val CHANNEL_STOPPED = "phone_camera_stopped"

    /**
     * setOnlyAlertOnce lets a rebuilt notification with a new camera name update without alerting
     * again. FOREGROUND_SERVICE_IMMEDIATE asks the system not to defer showing it.
     */
    fun broadcast(context: Context, cameraName: String): Notification {
        ensureChannels(context)
        return NotificationCompat.Builder(context, CHANNEL_BROADCAST)
            .setSmallIcon(R.drawable.ic_videocam)
            .setContentTitle(context.getString(R.string.phone_camera_notification_title))
            .setContentText(context.getString(R.string.phone_camera_notification_text, cameraName))
            .setContentIntent(launch(context, ACTION_OPEN))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build()
    }

    fun showStopped(context: Context) {
        // Without permission the notice is skipped and nothing is posted.
        if (!canNotify(context)) return
        ensureChannels(context)
        val notification =
            NotificationCompat.Builder(context, CHANNEL_STOPPED)
                .setSmallIcon(R.drawable.ic_videocam_off)
                .setContentTitle(context.getString(R.string.phone_camera_stopped_title))
                .setContentIntent(launch(context, ACTION_RESUME))
                .setAutoCancel(true)
                .build()
        // The fixed id replaces any earlier stopped notice rather than stacking; auto cancel
        // removes it when tapped.
        NotificationManagerCompat.from(context).notify(RESUME_NOTIFICATION_ID, notification)
    }

    /**
     * Below API 33 posting needs no runtime permission, so this is true; from API 33 it holds only
     * when POST_NOTIFICATIONS is granted.
     */
    fun canNotify(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    /** Removes the stopped-broadcast notification. */
    fun cancelStopped(context: Context) {
        NotificationManagerCompat.from(context).cancel(RESUME_NOTIFICATION_ID)
    }

    private fun launch(context: Context, action: String): PendingIntent {
        val intent =
            Intent(action)
                .setComponent(ComponentName(context.packageName, LAUNCH_COMPONENT))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Using the action's hashCode as request code keeps one PendingIntent per action.
        // FLAG_UPDATE_CURRENT refreshes it on reuse. A mutability flag is required when targeting
        // API 31 or higher.
        return PendingIntent.getActivity(
            context,
            action.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun ensureChannels(context: Context) {
        val manager = NotificationManagerCompat.from(context)
        // Creating an existing channel again is allowed, so this runs before every build. Low
        // importance keeps the ongoing notice silent.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(
                    CHANNEL_BROADCAST,
                    NotificationManagerCompat.IMPORTANCE_LOW,
                )
                .setName(context.getString(R.string.phone_camera_channel_broadcast))
                .setShowBadge(false)
                .build()
        )
        // Default importance lets the stopped notice make sound.
        manager.createNotificationChannel(
            NotificationChannelCompat.Builder(
                    CHANNEL_STOPPED,
                    NotificationManagerCompat.IMPORTANCE_DEFAULT,
                )
                .setName(context.getString(R.string.phone_camera_channel_stopped))
                .build()
        )
    }
}
