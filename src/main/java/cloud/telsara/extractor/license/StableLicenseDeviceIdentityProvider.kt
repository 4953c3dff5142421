/*
 * Derives a per-app license device ID by hashing the package name and Settings.Secure.ANDROID_ID
 * with SHA-256, returning null when either is blank.
 */
package cloud.telsara.extractor.license

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest

class StableLicenseDeviceIdentityProvider(context: Context) {
    private val appContext = context.applicationContext

    fun stableLicenseDeviceIdOrNull(): String? {
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
        return deriveStableLicenseDeviceId(appContext.packageName, androidId)
    }

    companion object {
        private const val DOMAIN_SEPARATOR = "TELSARA-LICENSE-DEVICE-V1"
        private const val ID_PREFIX = "HB-LICENSE-"

        /**
         * Trimmed inputs are joined behind the domain separator with '|', so one ANDROID_ID yields
         * different IDs under different package names; the result is ID_PREFIX plus 64 uppercase
         * hex characters, each byte masked to 0..255 before formatting.
         */
        internal fun deriveStableLicenseDeviceId(packageName: String, androidId: String?): String? {
            val normalizedAndroidId = androidId?.trim().orEmpty()
            val normalizedPackageName = packageName.trim()
            if (normalizedAndroidId.isBlank() || normalizedPackageName.isBlank()) {
                return null
            }

            val material = "$DOMAIN_SEPARATOR|$normalizedPackageName|$normalizedAndroidId"
            val digest = MessageDigest.getInstance("SHA-256").digest(material.toByteArray(Charsets.UTF_8))
            return ID_PREFIX + digest.joinToString("") { byte -> "%02X".format(byte.toInt() and 0xff) }
        }
    }
}
