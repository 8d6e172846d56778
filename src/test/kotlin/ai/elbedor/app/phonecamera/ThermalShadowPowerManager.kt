package ai.elbedor.app.phonecamera

import android.os.Build
import android.os.PowerManager
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowPowerManager

/**
 * The device's thermal service for runs: Robolectric shadows only the one-argument
 * addThermalStatusListener, and the executor form ThermalThrottle calls reaches a thermal service
 * that refuses every listener. Named in robolectric.properties.
 */
@Implements(PowerManager::class)
class ThermalShadowPowerManager : ShadowPowerManager() {
    @Implementation(minSdk = Build.VERSION_CODES.Q)
    protected fun addThermalStatusListener(executor: Executor, listener: PowerManager.OnThermalStatusChangedListener) =
        addThermalStatusListener(listener)
}
