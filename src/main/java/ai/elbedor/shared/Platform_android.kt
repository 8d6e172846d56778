/*
 * Builds the platform label as "Android " followed by Build.VERSION.RELEASE.
 */
package ai.elbedor.shared

import android.os.Build

fun platformName(): String = "Android ${Build.VERSION.RELEASE}"
