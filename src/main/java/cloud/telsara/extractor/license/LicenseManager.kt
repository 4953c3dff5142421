/*
 * Gates app use on a remote license check and keeps the outcome in a local secure store. activate
 * sends the entered key and device identity to the server and saves the device token it returns.
 * checkAtStartup and checkBeforeOperation later revalidate that token through validateToken. A
 * server refusal during revalidation wipes the store, while a network failure falls back to cached
 * state only under the store's offline-grace rule.
 */
package cloud.telsara.extractor.license

import android.content.Context

class LicenseManager(context: Context) {
    private val store = SecureLicenseStore(context.applicationContext)
    private val deviceIdentityProvider = DeviceIdentityProvider()
    private val stableLicenseIdentityProvider = StableLicenseDeviceIdentityProvider(context.applicationContext)
    private val api = LicenseApi()

    fun hasStoredToken(): Boolean = store.hasToken()

    fun cachedSummary(): LicenseSummary? = store.readLicenseSummary()

    fun canTrustCachedPaidState(): Boolean = store.canUseOfflineGrace()

    fun deviceTokenForAuthenticatedRequests(): String? = store.readToken()

    suspend fun checkAtStartup(): LicenseAccessResult {
        // With no saved token, no network call is made and the caller goes straight to activation.
        val token = store.readToken() ?: return LicenseAccessResult.NeedsActivation()
        return validateToken(token, allowOfflineGrace = true)
    }

    /**
     * Input is checked before any network call: the key is trimmed, so all spaces gives
     * MISSING_INPUT, and a trimmed length outside 6..160 gives INVALID_INPUT, as with the
     * 5-character "ABC12".
     */
    suspend fun activate(licenseKey: String): LicenseAccessResult {
        val key = licenseKey.trim()
        if (key.isBlank()) {
            return LicenseAccessResult.NeedsActivation(
                message = "أدخل كود التفعيل للمتابعة.",
                errorCode = "MISSING_INPUT",
            )
        }
        if (key.length !in MIN_LICENSE_KEY_LENGTH..MAX_LICENSE_KEY_LENGTH) {
            return LicenseAccessResult.NeedsActivation(
                message = "تحقق من كود التفعيل ثم حاول مرة أخرى.",
                errorCode = "INVALID_INPUT",
            )
        }

        // A device-profile failure ends activation, but the stable id below is optional and
        // becomes null on any failure.
        val profile = try {
            deviceIdentityProvider.getDeviceProfile()
        } catch (_: Throwable) {
            return LicenseAccessResult.NeedsActivation(
                message = "تعذر تجهيز هوية الجهاز. أعد تشغيل التطبيق وحاول مرة أخرى.",
                errorCode = "DEVICE_IDENTITY_ERROR",
            )
        }
        val stableDeviceId = runCatching { stableLicenseIdentityProvider.stableLicenseDeviceIdOrNull() }.getOrNull()

        // An activation network failure never falls back to offline grace.
        return when (val answer = api.activate(key, profile, stableDeviceId)) {
            is LicenseRemoteResult.NetworkFailure -> LicenseAccessResult.ConnectionRequired(
                message = "تعذر الاتصال بخادم التفعيل. تحقق من اتصال الإنترنت وحاول مرة أخرى.",
            )
            is LicenseRemoteResult.Response -> {
                val response = answer.body
                if (response.allowed) {
                    val token = response.deviceToken
                    // An allowed answer without a token counts as incomplete, and nothing is
                    // saved.
                    if (token.isNullOrBlank()) {
                        LicenseAccessResult.NeedsActivation(
                            message = "لم يكتمل التفعيل. حاول مرة أخرى.",
                            errorCode = "TOKEN_MISSING",
                        )
                    } else {
                        // The token is stored with server time and expiry so that later
                        // revalidation and the offline-grace check have data to use.
                        store.saveSuccessfulValidation(
                            rawToken = token,
                            serverTime = response.serverTime,
                            expiresAt = response.license?.expiresAt,
                            licenseSummary = response.license,
                        )
                        LicenseAccessResult.Allowed(licenseSummary = response.license)
                    }
                } else {
                    // A refused activation leaves stored data untouched, unlike a refusal in
                    // validateToken.
                    LicenseAccessResult.NeedsActivation(
                        message = LicenseMessageMapper.messageFor(response.errorCode, response.message),
                        errorCode = response.errorCode,
                    )
                }
            }
        }
    }

    suspend fun checkBeforeOperation(): LicenseAccessResult {
        // Within 15 minutes (900000 ms) of the last successful validation, the cached summary is
        // returned without a network call.
        if (store.isValidationRecent(PERIODIC_VALIDATION_WINDOW_MS)) {
            return LicenseAccessResult.Allowed(licenseSummary = store.readLicenseSummary())
        }
        val token = store.readToken() ?: return LicenseAccessResult.NeedsActivation(
            message = "يلزم تفعيل التطبيق للمتابعة.",
            errorCode = "TOKEN_INVALID",
        )
        return validateToken(token, allowOfflineGrace = true)
    }

    fun clearActivation() {
        store.clear()
    }

    /**
     * Both callers pass true, so on network failure the store's grace check alone decides the
     * result.
     */
    private suspend fun validateToken(token: String, allowOfflineGrace: Boolean): LicenseAccessResult {
        val profile = try {
            deviceIdentityProvider.getDeviceProfile()
        } catch (_: Throwable) {
            // A device-identity failure here gives ConnectionRequired rather than NeedsActivation,
            // so the stored token survives.
            return LicenseAccessResult.ConnectionRequired(
                message = "تعذر التحقق من هوية الجهاز. أعد تشغيل التطبيق وحاول مرة أخرى.",
            )
        }
        val stableDeviceId = runCatching { stableLicenseIdentityProvider.stableLicenseDeviceIdOrNull() }.getOrNull()
        return when (val answer = api.validate(token, profile, stableDeviceId)) {
            is LicenseRemoteResult.NetworkFailure -> {
                if (allowOfflineGrace && store.canUseOfflineGrace()) {
                    LicenseAccessResult.Allowed(offline = true, licenseSummary = store.readLicenseSummary())
                } else {
                    LicenseAccessResult.ConnectionRequired(
                        message = "يتطلب التطبيق اتصالاً بالإنترنت للتحقق من التفعيل.",
                    )
                }
            }
            is LicenseRemoteResult.Response -> {
                val response = answer.body
                if (response.allowed) {
                    store.updateSuccessfulValidation(
                        serverTime = response.serverTime,
                        expiresAt = response.license?.expiresAt,
                        licenseSummary = response.license,
                    )
                    // If the server omits the summary, the previously cached one is returned.
                    LicenseAccessResult.Allowed(licenseSummary = response.license ?: store.readLicenseSummary())
                } else {
                    // Any refusal wipes the token and cached state, so the next checkAtStartup
                    // asks for activation.
                    store.clear()
                    LicenseAccessResult.NeedsActivation(
                        message = LicenseMessageMapper.messageFor(response.errorCode, response.message),
                        errorCode = response.errorCode,
                    )
                }
            }
        }
    }

    private companion object {
        const val MIN_LICENSE_KEY_LENGTH = 6
        const val MAX_LICENSE_KEY_LENGTH = 160
        const val PERIODIC_VALIDATION_WINDOW_MS = 15L * 60L * 1000L
    }
}
