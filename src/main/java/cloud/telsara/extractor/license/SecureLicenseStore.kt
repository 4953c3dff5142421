/*
 * Keeps a license session in private shared preferences: the raw token is encrypted with an
 * AES-GCM key held in the Android Keystore and stored beside the times of the last successful
 * validation and the license summary fields. saveSuccessfulValidation writes a fresh token and
 * timestamps, while updateSuccessfulValidation refreshes only timestamps and summary and does
 * nothing until a token exists. isValidationRecent and canUseOfflineGrace both measure age since
 * validation, preferring the monotonic elapsed clock, and add that age to the stored server time
 * to check expiry. A token that fails to decrypt wipes the whole store.
 */
package cloud.telsara.extractor.license

import android.content.Context
import android.content.SharedPreferences
import android.os.SystemClock
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.nio.charset.StandardCharsets
import java.security.KeyStore
import java.time.Instant
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureLicenseStore(context: Context) {

    /**
     * Every value, including the encrypted token, lives in this one private file, so clear()
     * removes them all together.
     */
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun hasToken(): Boolean {
        return preferences.contains(KEY_TOKEN_CIPHERTEXT)
    }

    /**
     * Returns null when either the ciphertext or the IV is missing; any decryption failure clears
     * every stored value, timestamps included, before returning null.
     */
    fun readToken(): String? {
        val ciphertext = preferences.getString(KEY_TOKEN_CIPHERTEXT, null) ?: return null
        val iv = preferences.getString(KEY_TOKEN_IV, null) ?: return null
        return runCatching { decrypt(ciphertext, iv) }
            .onFailure { clear() }
            .getOrNull()
    }

    fun readLicenseSummary(): LicenseSummary? {
        val status = preferences.getString(KEY_LICENSE_STATUS, null)
        val expiresAt = preferences.getString(KEY_EXPIRES_AT_TEXT, null)
        val remainingDays = preferences.readNullableInt(KEY_REMAINING_DAYS)
        val maxDevices = preferences.readNullableInt(KEY_MAX_DEVICES)
        val usedDevices = preferences.readNullableInt(KEY_USED_DEVICES)

        // Null only when all five fields are absent, so a summary with even one field stored is
        // returned with the others left null.
        if (
            status == null &&
            expiresAt == null &&
            remainingDays == null &&
            maxDevices == null &&
            usedDevices == null
        ) {
            return null
        }

        return LicenseSummary(
            status = status,
            expiresAt = expiresAt,
            remainingDays = remainingDays,
            maxDevices = maxDevices,
            usedDevices = usedDevices,
        )
    }

    fun saveSuccessfulValidation(
        rawToken: String,
        serverTime: String?,
        expiresAt: String?,
        licenseSummary: LicenseSummary?,
    ) {
        val encrypted = encrypt(rawToken)
        val nowWall = System.currentTimeMillis()
        val nowElapsed = SystemClock.elapsedRealtime()
        // Server time falls back to the device wall clock when missing, blank or unparseable;
        // expiry falls back to NO_EXPIRATION, which isExpiredAtTrustedTime treats as never
        // expiring.
        val serverTimeEpoch = parseInstantOrNull(serverTime)?.toEpochMilli() ?: nowWall
        val expiresAtEpoch = parseInstantOrNull(expiresAt)?.toEpochMilli() ?: NO_EXPIRATION

        // Token, IV, both clocks and the summary go through one editor and one apply, so they are
        // committed together; a null summary removes the stored summary fields.
        preferences.edit()
            .putString(KEY_TOKEN_CIPHERTEXT, encrypted.cipherText)
            .putString(KEY_TOKEN_IV, encrypted.iv)
            .putLong(KEY_VALIDATED_AT_WALL, nowWall)
            .putLong(KEY_VALIDATED_AT_ELAPSED, nowElapsed)
            .putLong(KEY_SERVER_TIME_EPOCH, serverTimeEpoch)
            .putLong(KEY_EXPIRES_AT_EPOCH, expiresAtEpoch)
            .putLicenseSummary(licenseSummary)
            .apply()
    }

    fun updateSuccessfulValidation(
        serverTime: String?,
        expiresAt: String?,
        licenseSummary: LicenseSummary?,
    ) {
        // Without a stored token there is nothing to refresh, so the call is ignored rather than
        // recording validation times with no token.
        if (!hasToken()) return

        val nowWall = System.currentTimeMillis()
        val serverTimeEpoch = parseInstantOrNull(serverTime)?.toEpochMilli() ?: nowWall
        // Unlike saveSuccessfulValidation, a missing or unparseable expiry keeps the previously
        // stored value instead of resetting to NO_EXPIRATION.
        val expiresAtEpoch = parseInstantOrNull(expiresAt)?.toEpochMilli()
            ?: preferences.getLong(KEY_EXPIRES_AT_EPOCH, NO_EXPIRATION)

        // readLicenseSummary runs before apply, so a null summary rewrites the values already
        // stored and leaves them unchanged.
        preferences.edit()
            .putLong(KEY_VALIDATED_AT_WALL, nowWall)
            .putLong(KEY_VALIDATED_AT_ELAPSED, SystemClock.elapsedRealtime())
            .putLong(KEY_SERVER_TIME_EPOCH, serverTimeEpoch)
            .putLong(KEY_EXPIRES_AT_EPOCH, expiresAtEpoch)
            .putLicenseSummary(licenseSummary ?: readLicenseSummary())
            .apply()
    }

    /**
     * True only when the age is within 0..maxAgeMillis inclusive and the license is not expired at
     * server time plus that age; no stored validation gives false.
     */
    fun isValidationRecent(maxAgeMillis: Long): Boolean {
        val age = validationAgeMillis() ?: return false
        return age in 0L..maxAgeMillis && !isExpiredAtTrustedTime(age)
    }

    fun canUseOfflineGrace(): Boolean {
        val age = validationAgeMillis() ?: return false
        // Offline use is allowed for up to 24 hours after the last validation.
        return age in 0L..86_400_000L && !isExpiredAtTrustedTime(age)
    }

    fun clear() {
        preferences.edit().clear().apply()
    }

    /**
     * Each field is written or removed so the stored set mirrors the given summary exactly; a null
     * summary removes all five keys.
     */
    private fun SharedPreferences.Editor.putLicenseSummary(summary: LicenseSummary?): SharedPreferences.Editor {
        return putNullableString(KEY_LICENSE_STATUS, summary?.status)
            .putNullableString(KEY_EXPIRES_AT_TEXT, summary?.expiresAt)
            .putNullableInt(KEY_REMAINING_DAYS, summary?.remainingDays)
            .putNullableInt(KEY_MAX_DEVICES, summary?.maxDevices)
            .putNullableInt(KEY_USED_DEVICES, summary?.usedDevices)
    }

    /**
     * Age comes from elapsedRealtime while it has not dropped below the saved value, because that
     * clock ignores wall-clock changes. Example: saved at 1,000 ms, now 61,000 ms, age 60,000 ms.
     * Null when either timestamp is missing.
     */
    private fun validationAgeMillis(): Long? {
        val validatedWall = preferences.getLong(KEY_VALIDATED_AT_WALL, MISSING_LONG)
        val validatedElapsed = preferences.getLong(KEY_VALIDATED_AT_ELAPSED, MISSING_LONG)

        if (validatedWall == MISSING_LONG || validatedElapsed == MISSING_LONG) {
            return null
        }

        val nowElapsed = SystemClock.elapsedRealtime()
        if (nowElapsed >= validatedElapsed) {
            return nowElapsed - validatedElapsed
        }

        // Elapsed time went backwards (e.g. after a reboot); fall back to the wall clock.
        val nowWall = System.currentTimeMillis()
        // A negative wall-clock age means the clock now reads earlier than at save time, so the
        // age is unknown and both callers return false.
        val wallAge = nowWall - validatedWall
        return if (wallAge >= 0L) wallAge else null
    }

    /**
     * Trusted now is the server time at validation plus the local age. Example: server time
     * 1,000,000, age 500,000, expiry 1,400,000 gives 1,500,000 >= 1,400,000, so expired. A stored
     * expiry without a server time counts as expired.
     */
    private fun isExpiredAtTrustedTime(ageMillis: Long): Boolean {
        val expiresAtEpoch = preferences.getLong(KEY_EXPIRES_AT_EPOCH, NO_EXPIRATION)
        if (expiresAtEpoch == NO_EXPIRATION) {
            return false
        }

        val serverTimeEpoch = preferences.getLong(KEY_SERVER_TIME_EPOCH, MISSING_LONG)
        if (serverTimeEpoch == MISSING_LONG) {
            return true
        }

        return serverTimeEpoch + ageMillis >= expiresAtEpoch
    }

    /**
     * No IV is supplied; the cipher generates a random one, as the key's randomized-encryption
     * requirement demands, and it must be saved alongside the ciphertext for decrypt.
     */
    private fun encrypt(value: String): EncryptedValue {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateSecretKey())
        val encrypted = cipher.doFinal(value.toByteArray(StandardCharsets.UTF_8))

        return EncryptedValue(
            cipherText = Base64.encodeToString(encrypted, Base64.NO_WRAP),
            iv = Base64.encodeToString(cipher.iv, Base64.NO_WRAP),
        )
    }

    /**
     * doFinal throws when the ciphertext, IV or key do not match, and readToken turns that into a
     * full clear.
     */
    private fun decrypt(cipherText: String, iv: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            getOrCreateSecretKey(),
            GCMParameterSpec(GCM_TAG_LENGTH_BITS, Base64.decode(iv, Base64.NO_WRAP)),
        )

        val plain = cipher.doFinal(Base64.decode(cipherText, Base64.NO_WRAP))
        return String(plain, StandardCharsets.UTF_8)
    }

    /**
     * Loads the key under TOKEN_KEY_ALIAS or, on first use, generates an AES key in the keystore
     * limited to GCM without padding and needing no user authentication, so reads never wait on an
     * unlock; if that key is removed, saved tokens no longer decrypt.
     */
    private fun getOrCreateSecretKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEY_STORE).apply { load(null) }
        val existingKey = keyStore.getKey(TOKEN_KEY_ALIAS, null)
        if (existingKey is SecretKey) {
            return existingKey
        }

        val keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE)
        keyGenerator.init(
            KeyGenParameterSpec.Builder(
                TOKEN_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(true)
                .setUserAuthenticationRequired(false)
                .build(),
        )
        return keyGenerator.generateKey()
    }

    /**
     * Null, blank and unparseable text all yield null, leaving each caller to apply its own
     * fallback.
     */
    private fun parseInstantOrNull(value: String?): Instant? {
        return runCatching { value?.takeIf { it.isNotBlank() }?.let(Instant::parse) }.getOrNull()
    }

    private fun SharedPreferences.readNullableInt(key: String): Int? {
        // The contains check keeps a missing key distinct from a stored 0, so the 0 default is
        // never returned for an absent field.
        return if (contains(key)) getInt(key, 0) else null
    }

    private fun SharedPreferences.Editor.putNullableString(key: String, value: String?): SharedPreferences.Editor {
        return if (value == null) remove(key) else putString(key, value)
    }

    private fun SharedPreferences.Editor.putNullableInt(key: String, value: Int?): SharedPreferences.Editor {
        return if (value == null) remove(key) else putInt(key, value)
    }

    private data class EncryptedValue(
        val cipherText: String,
        val iv: String,
    )

    private companion object {
        const val PREFERENCES_NAME = "telsara_license_session"
        const val KEY_TOKEN_CIPHERTEXT = "token_ciphertext"
        const val KEY_TOKEN_IV = "token_iv"
        const val KEY_VALIDATED_AT_WALL = "validated_at_wall"
        const val KEY_VALIDATED_AT_ELAPSED = "validated_at_elapsed"
        const val KEY_SERVER_TIME_EPOCH = "server_time_epoch"
        const val KEY_EXPIRES_AT_EPOCH = "expires_at_epoch"
        const val KEY_EXPIRES_AT_TEXT = "expires_at_text"
        const val KEY_LICENSE_STATUS = "license_status"
        const val KEY_REMAINING_DAYS = "remaining_days"
        const val KEY_MAX_DEVICES = "max_devices"
        const val KEY_USED_DEVICES = "used_devices"
        /**
         * MISSING_LONG marks an absent timestamp and NO_EXPIRATION a license without expiry; both
         * sit at the Long extremes so real epoch values never collide with them.
         */
        const val MISSING_LONG = Long.MIN_VALUE
        const val NO_EXPIRATION = Long.MAX_VALUE

        /**
         * Changing the alias selects a different key, so tokens saved under the old one fail to
         * decrypt and readToken clears them.
         */
        const val TOKEN_KEY_ALIAS = "telsara_license_token_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val ANDROID_KEY_STORE = "AndroidKeyStore"
        const val GCM_TAG_LENGTH_BITS = 128
    }
}
