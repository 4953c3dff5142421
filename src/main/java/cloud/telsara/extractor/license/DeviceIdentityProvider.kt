/*
 * Builds a device profile from a hardware-keystore EC key and the device's build properties.
 * getDeviceProfile first obtains the identity public key, reusing the one stored under a fixed
 * alias or generating it on first use. It then hashes that key into the device code and combines
 * trimmed manufacturer and model strings into length-limited name fields.
 */
package cloud.telsara.extractor.license

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.spec.ECGenParameterSpec
import java.util.Locale

class DeviceIdentityProvider {

    fun getDeviceProfile(): AndroidDeviceProfile {
        val publicKey = getOrCreatePublicKey()
        // Device code is the hex SHA-256 of the keystore-held public key, so it stays stable per install.
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest(publicKey.encoded)
            .joinToString(separator = "") { byte -> "%02X".format(byte) }

        // Only the first character is title-cased, so "samsung" becomes "Samsung"; an empty value
        // stays empty.
        val manufacturer = Build.MANUFACTURER.orEmpty().trim()
            .replaceFirstChar { character ->
                if (character.isLowerCase()) character.titlecase(Locale.ROOT) else character.toString()
            }
        val model = Build.MODEL.orEmpty().trim()
        // Blank parts are dropped and an identical manufacturer and model appear once, e.g.
        // "Google" and "Google" give "Google"; if both are blank the fallback name is used.
        val displayName = listOf(manufacturer, model)
            .filter { value -> value.isNotBlank() }
            .distinct()
            .joinToString(separator = " ")
            .ifBlank { "Android Device" }

        // Name and model are cut to 120 characters, and a blank model falls back to the display
        // name.
        return AndroidDeviceProfile(
            deviceCode = "HB-ANDROID-$fingerprint",
            deviceName = displayName.take(MAX_DEVICE_NAME_LENGTH),
            deviceModel = model.ifBlank { displayName }.take(MAX_DEVICE_MODEL_LENGTH),
            osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
        )
    }

    private fun getOrCreatePublicKey(): PublicKey {
        // An AndroidKeyStore instance must be loaded, with no input stream, before its entries can
        // be read.
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        // Returning early when a certificate already exists means the key is generated once and
        // the fingerprint repeats across calls.
        keyStore.getCertificate(IDENTITY_KEY_ALIAS)?.publicKey?.let { return it }

        val generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            ANDROID_KEY_STORE,
        )
        // The key is a P-256 signing key that needs no user authentication.
        val spec = KeyGenParameterSpec.Builder(
            IDENTITY_KEY_ALIAS,
            KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY,
        )
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setUserAuthenticationRequired(false)
            .build()
        // Generating through AndroidKeyStore stores the pair under the alias, where the lookup
        // above finds it on later calls.
        generator.initialize(spec)
        return generator.generateKeyPair().public
    }

    private companion object {
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val IDENTITY_KEY_ALIAS = "telsara_device_identity_v1"
        const val MAX_DEVICE_NAME_LENGTH = 120
        const val MAX_DEVICE_MODEL_LENGTH = 120
    }
}
