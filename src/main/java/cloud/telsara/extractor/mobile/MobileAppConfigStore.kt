/*
 * Keeps the latest bootstrap JSON in private shared preferences and rebuilds a bootstrap from it
 * on load. A paid plan read from this cache is never trusted on its own. saveRawBootstrap stores
 * the raw text with a timestamp, and updateTrial rewrites only the trial object inside the stored
 * JSON. load parses the stored text as non-authoritative and adjusts the plan by whether the
 * caller already holds a trusted paid state.
 */
package cloud.telsara.extractor.mobile

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

class MobileAppConfigStore(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Returns null when nothing is stored or the stored text fails to parse. Any result is always
     * marked non-authoritative.
     */
    fun load(hasTrustedPaidState: Boolean): MobileBootstrap? {
        val raw = preferences.getString(KEY_BOOTSTRAP_JSON, null) ?: return null

        val cached = runCatching {
            MobileAppJsonParser.parseBootstrap(raw, authoritative = false)
        }.getOrNull() ?: return null

        val safePlan = when {
            // The trusted flag is checked before the cached plan's paid flag, so a trusted caller
            // never falls back to the free plan.
            hasTrustedPaidState && cached.plan.isPaid -> cached.plan

            // Trusted paid state but the cached plan is not paid:
            // treat it as a legacy unlimited paid plan.
            hasTrustedPaidState -> {
                cached.plan.copy(
                    key = "paid_legacy",
                    name = "الخطة المدفوعة",
                    isPaid = true,
                    isUnlimited = true,
                    contactLimit = null,
                )
            }

            // A paid plan from the cache alone is not trusted; fall back to
            // the free plan until a fresh authoritative state arrives.
            cached.plan.isPaid -> {
                // Prefers the cached plans entry whose key is free in any letter case, forced to
                // unpaid and limited. Otherwise it builds a bare free plan with no features.
                cached.plans
                    .firstOrNull { it.key.equals("free", ignoreCase = true) }
                    ?.copy(isPaid = false, isUnlimited = false)
                    ?: MobilePlanInfo(
                        key = "free",
                        name = "الخطة المجانية",
                        isPaid = false,
                        isUnlimited = false,
                        contactLimit = null,
                        features = emptySet(),
                    )
            }

            else -> cached.plan
        }

        return cached.copy(
            plan = safePlan,
            authoritative = false,
        )
    }

    /**
     * The text is stored without parsing, so bad JSON only shows up later as a null from load.
     */
    fun saveRawBootstrap(raw: String) {
        preferences.edit()
            .putString(KEY_BOOTSTRAP_JSON, raw)
            .putLong(KEY_UPDATED_AT, System.currentTimeMillis())
            .apply()
    }

    /**
     * Does nothing if no bootstrap was saved yet or the stored text is not a JSON object. All
     * other keys are kept, and the trial's available flag is not written.
     */
    fun updateTrial(trial: MobileTrialInfo) {
        val raw = preferences.getString(KEY_BOOTSTRAP_JSON, null) ?: return
        val json = runCatching {
            val root = JSONObject(raw)
            root.put(
                "trial",
                JSONObject().apply {
                    put("limit", trial.limit)
                    put("used", trial.used)
                    put("reserved", trial.reserved)
                    put("remaining", trial.remaining)
                    put("exhausted", trial.exhausted)
                },
            )
            root.toString()
        }.getOrNull() ?: return

        // Unlike saveRawBootstrap, this leaves the update timestamp unchanged.
        preferences.edit().putString(KEY_BOOTSTRAP_JSON, json).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "telsara_mobile_app_config"
        const val KEY_BOOTSTRAP_JSON = "bootstrap_json"
        const val KEY_UPDATED_AT = "updated_at"
    }
}
