// Part of the Google sign-in stand-in (not in the real SDK): the one local account it authorises and
// the access tokens it hands out. A token is "stub-" + hex(e-mail) + "." + hex(HMAC-SHA256 of the
// e-mail under KEY), so the People API stand-in (stubs/servers, another class loader or process)
// checks it with verify() and learns the account without shared memory.
package com.google.android.gms.auth.api.identity

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object StubAccounts {
    private const val KEY = "telsara-stub-google-sign-in"
    private const val PREFIX = "stub-"
    private const val PREFERENCES_NAME = "stub_google_account"
    private const val KEY_EMAIL = "email"

    /** The device's account: the e-mail kept in SharedPreferences, first made from ANDROID_ID. */
    fun accountEmail(context: Context): String {
        val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
        preferences.getString(KEY_EMAIL, null)?.let { return it }
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.filter { it.isLetterOrDigit() }?.lowercase()?.ifBlank { null }
        val email = "user.${androidId ?: "device"}@gmail.com"
        preferences.edit().putString(KEY_EMAIL, email).apply()
        return email
    }

    fun tokenFor(email: String): String = PREFIX + hex(email.toByteArray(Charsets.UTF_8)) + "." + hex(sign(email))

    /** The account e-mail a token was made for, or null when the token was not made by tokenFor. */
    fun verify(token: String): String? {
        val parts = token.takeIf { it.startsWith(PREFIX) }?.removePrefix(PREFIX)?.split('.') ?: return null
        if (parts.size != 2 || parts[0].isEmpty() || parts[0].length % 2 != 0) return null
        val email = runCatching {
            String(ByteArray(parts[0].length / 2) { parts[0].substring(it * 2, it * 2 + 2).toInt(16).toByte() }, Charsets.UTF_8)
        }.getOrNull() ?: return null
        return email.takeIf { MessageDigest.isEqual(hex(sign(email)).toByteArray(), parts[1].lowercase().toByteArray()) }
    }

    private fun sign(email: String): ByteArray = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(KEY.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        doFinal(email.toByteArray(Charsets.UTF_8))
    }

    private fun hex(bytes: ByteArray): String = bytes.joinToString("") { "%02x".format(it) }
}
