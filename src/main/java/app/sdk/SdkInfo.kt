/*
 * The Android SDK level this code runs on, or null off Android.
 */
package app.sdk

import android.os.Build

object SdkInfo {
    @JvmField
    val version: Int? =
        try {
            Build.VERSION.SDK_INT
        } catch (e: Throwable) {
            null
        }
}
