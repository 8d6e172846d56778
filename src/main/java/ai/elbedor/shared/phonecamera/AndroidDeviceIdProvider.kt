/*
 * Supplies this phone's device id from Settings.Secure ANDROID_ID, reading it on the IO dispatcher
 * so callers may suspend from the main thread.
 */
package ai.elbedor.shared.phonecamera

import android.content.ContentResolver
import android.content.Context
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidDeviceIdProvider(context: Context) : DeviceIdProvider {
    // Settings.Secure requires a ContentResolver — keep only that, not the Activity.
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    override suspend fun deviceId(): String = withContext(Dispatchers.IO) {
        // A null or blank value throws IllegalStateException rather than returning an unusable id.
        Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: error("ANDROID_ID is not available")
    }
}
