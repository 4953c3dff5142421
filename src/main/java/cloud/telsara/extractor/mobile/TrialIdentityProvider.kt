/*
 * Derives a stable trial identifier for each app and device by hashing the package name together
 * with the Android ID.
 */
package cloud.telsara.extractor.mobile

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

class TrialIdentityProvider(private val context: Context) {

    fun trialDeviceId(): String {
        // A null Android ID becomes empty, so the hash then depends only on the package name.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val packageName = context.packageName
        val raw = "TELSARA-TRIAL|$packageName|$androidId"
        val digest = MessageDigest.getInstance("SHA-256").digest(raw.toByteArray())
        val hex = digest.joinToString("") { "%02X".format(it) }
        return "HB-TRIAL-$hex"
    }
}
