/*
 * Persists one boolean flag in private shared preferences, recording whether the free plan was
 * picked; writes use apply, so they are saved asynchronously.
 */
package cloud.telsara.extractor.subscription

import android.content.Context

class SubscriptionPreferenceStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * A missing key reads as false, so making no choice counts as not selected.
     */
    fun isFreePlanSelected(): Boolean = preferences.getBoolean(KEY_FREE_PLAN_SELECTED, false)

    fun selectFreePlan() {
        preferences.edit()
            .putBoolean(KEY_FREE_PLAN_SELECTED, true)
            .apply()
    }

    fun clearFreePlanSelection() {
        preferences.edit()
            .remove(KEY_FREE_PLAN_SELECTED)
            .apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "telsara_subscription_preferences"
        const val KEY_FREE_PLAN_SELECTED = "free_plan_selected"
    }
}
