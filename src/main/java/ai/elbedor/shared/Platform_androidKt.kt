package ai.elbedor.shared

import android.os.Build

// Android implementation of `expect fun platformName()`.
actual fun platformName(): String = "Android ${Build.VERSION.RELEASE}"
