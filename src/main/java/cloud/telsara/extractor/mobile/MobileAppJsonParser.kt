/*
 * Turns raw JSON text from the mobile API into bootstrap, trial-grant and tutorial models,
 * accepting several alternate key names and shapes for the same value. parseBootstrap, parseGrant
 * and parseTutorialList are the entry points. Each builds a JSONObject or JSONArray and hands the
 * nested pieces to the private plan, trial, feature and tutorial parsers. Missing or malformed
 * optional fields fall back to defaults instead of failing. Top-level text that is not JSON throws
 * from the org.json constructors.
 */
package cloud.telsara.extractor.mobile

import org.json.JSONArray
import org.json.JSONObject

object MobileAppJsonParser {
    /**
     * Top-level features, when present and non-null, replace the main plan's own features, while
     * entries in the plans list always use their own. A missing plan object yields the default
     * free plan. The trial is marked available only when a trial object exists, since parseTrial
     * ignores the flag for null.
     */
    fun parseBootstrap(raw: String, authoritative: Boolean = true): MobileBootstrap {
        val root = JSONObject(raw)
        val features = if (root.has("features") && !root.isNull("features"))
            parseFeatureValue(root.opt("features"))
        else
            null
        val planJson = root.optJSONObject("plan") ?: JSONObject()
        val plan = parsePlan(planJson, inheritedFeatures = features)
        val trial = parseTrial(root.optJSONObject("trial"), available = true)
        return MobileBootstrap(
            configVersion = root.optNullableString("config_version"),
            plan = plan,
            trial = trial,
            plans = root.optJSONArray("plans").toObjects { parsePlan(it) },
            tutorials = parseTutorials(root.optJSONArray("tutorials")),
            authoritative = authoritative,
        )
    }

    /**
     * Values are looked up under data (or the root itself when data is absent), then the root,
     * then the grant object. Example: {"data":{"grant":{"granted_count":3}}} gives grantedCount 3
     * and, with no granted or allowed flag anywhere, granted true.
     */
    fun parseGrant(raw: String): TrialGrantResult {
        val root = JSONObject(raw)
        val data = root.optJSONObject("data") ?: root
        val grant = data.optJSONObject("grant") ?: root.optJSONObject("grant")

        // Negative counts are clamped to zero.
        val grantedCount = data.optInt("granted_count", root.optInt("granted_count", grant?.optInt("granted_count", 0) ?: 0))
            .coerceAtLeast(0)

        // An explicit granted or allowed flag wins over the count, even when it contradicts a
        // positive count.
        val granted = when {
            data.has("granted") -> data.optBoolean("granted", false)
            data.has("allowed") -> data.optBoolean("allowed", false)
            root.has("granted") -> root.optBoolean("granted", false)
            root.has("allowed") -> root.optBoolean("allowed", false)
            else -> grantedCount > 0
        }

        val trialJson = data.optJSONObject("trial") ?: root.optJSONObject("trial")
        // Without a trial object the result carries an all-zero trial with available false.
        val trial = parseTrial(trialJson, available = trialJson != null)

        val resultSetId = grant?.optNullableString("result_set_id")
            ?: data.optNullableString("result_set_id")
            ?: root.optNullableString("result_set_id")

        return TrialGrantResult(
            granted = granted,
            grantedCount = grantedCount,
            trial = trial,
            resultSetId = resultSetId,
        )
    }

    /**
     * Accepts either a bare array or an object wrapping a tutorials array. An object without that
     * key gives an empty list.
     */
    fun parseTutorialList(raw: String): List<MobileTutorial> {
        val json = raw.trim()
        return if (json.startsWith("[")) {
            parseTutorials(JSONArray(json))
        } else {
            parseTutorials(JSONObject(json).optJSONArray("tutorials"))
        }
    }

    private fun parsePlan(json: JSONObject, inheritedFeatures: Set<String>? = null): MobilePlanInfo {
        // A missing or blank key becomes free.
        val key = json.optString("key", "free").ifBlank { "free" }
        // Inherited features, even an empty set, replace the plan's own features entirely.
        val features = inheritedFeatures ?: parseFeatureValue(json.opt("features"))
        val isPaid = json.optBoolean("is_paid", false)
        val isUnlimited = json.optBoolean("is_unlimited", false)
        val oldPrice = json.optNullableString("old_price")
        val badge = json.optNullableString("badge")
        // Only the first visibility key present counts. For visibility, a number is visible unless
        // it is 0, and a string is hidden only for hidden, inactive, false or 0, ignoring case and
        // surrounding spaces.
        val visible = when {
            json.has("is_visible") -> json.optBoolean("is_visible", true)
            json.has("visible") -> json.optBoolean("visible", true)
            json.has("visibility") -> when (val visibility = json.opt("visibility")) {
                is Boolean -> visibility
                is Number -> visibility.toInt() != 0
                is String -> visibility.trim().lowercase() !in setOf("hidden", "inactive", "false", "0")
                else -> true
            }
            else -> true
        }
        // The name falls back to name_ar, then to a default Arabic name picked by whether the key
        // is free. Without an explicit offer flag, the offer counts as enabled when an old price
        // or a badge is present.
        return MobilePlanInfo(
            key = key,
            name = json.optString("name", json.optString("name_ar", if (key == "free") "الخطة المجانية" else "الخطة المدفوعة")),
            isPaid = isPaid,
            isUnlimited = isUnlimited,
            contactLimit = json.optNullableInt("contact_limit"),
            features = features,
            currency = json.optNullableString("currency"),
            price = json.optNullableString("price"),
            oldPrice = oldPrice,
            badge = badge,
            offerEnabled = json.optBoolean("offer_enabled", !oldPrice.isNullOrBlank() || !badge.isNullOrBlank()),
            isVisible = visible,
        )
    }

    /**
     * The available argument is used only when json is not null.
     */
    private fun parseTrial(json: JSONObject?, available: Boolean): MobileTrialInfo {
        if (json == null) {
            return MobileTrialInfo(limit = 0, used = 0, reserved = 0, remaining = 0, exhausted = false, available = false)
        }
        // Example: {"total":10,"used":4,"reserved":2} with no remaining gives limit 10, remaining
        // 4 and exhausted false. A limit of 0 never counts as exhausted unless the server says so.
        val limit = json.optInt("limit", json.optInt("total", 0)).coerceAtLeast(0)
        val used = json.optInt("used", json.optInt("used_total", 0)).coerceAtLeast(0)
        val reserved = json.optInt("reserved", 0).coerceAtLeast(0)
        // A server-sent remaining wins over the computed one, and either is clamped at zero.
        val remaining = json.optInt("remaining", (limit - used - reserved).coerceAtLeast(0)).coerceAtLeast(0)
        return MobileTrialInfo(
            limit = limit,
            used = used,
            reserved = reserved,
            remaining = remaining,
            exhausted = json.optBoolean("exhausted", remaining <= 0 && limit > 0),
            available = available,
        )
    }

    /**
     * Any other type, including null or a bare string, yields an empty set.
     */
    private fun parseFeatureValue(value: Any?): Set<String> = when (value) {
        is JSONArray -> parseFeatures(value)
        is JSONObject -> parseFeatureObject(value)
        else -> emptySet()
    }

    /**
     * Keeps first-seen order and drops duplicates. Strings are trimmed; objects take key, then
     * slug, then code, and are kept unless enabled or is_enabled is false. Other element types are
     * ignored.
     */
    private fun parseFeatures(array: JSONArray): Set<String> {
        val keys = LinkedHashSet<String>()
        for (index in 0 until array.length()) {
            when (val value = array.opt(index)) {
                is String -> {
                    val key = value.trim()
                    if (key.isNotBlank()) keys.add(key)
                }
                is JSONObject -> {
                    val key = value.optString("key", value.optString("slug", value.optString("code"))).trim()
                    val enabled = value.optBoolean("enabled", value.optBoolean("is_enabled", true))
                    if (enabled && key.isNotBlank()) keys.add(key)
                }
            }
        }
        return keys
    }

    /**
     * An object with its own key, slug or code counts as a single feature. Otherwise every
     * property name is a feature, kept when its value is true, a nonzero number, or a nested
     * object not disabled. Example: {"export":true,"bulk":0} gives only export.
     */
    private fun parseFeatureObject(json: JSONObject): Set<String> {
        val direct = json.optString("key", json.optString("slug", json.optString("code"))).trim()
        if (direct.isNotBlank()) {
            return if (json.optBoolean("enabled", json.optBoolean("is_enabled", true))) setOf(direct) else emptySet()
        }
        val keys = LinkedHashSet<String>()
        val iterator = json.keys()
        while (iterator.hasNext()) {
            val key = iterator.next()
            val enabled = when (val value = json.opt(key)) {
                is Boolean -> value
                is Number -> value.toInt() != 0
                is JSONObject -> value.optBoolean("enabled", value.optBoolean("is_enabled", true))
                else -> false
            }
            if (enabled && key.isNotBlank()) keys.add(key)
        }
        return keys
    }

    /**
     * Skips non-object entries, unpublished entries and those with a blank slug or video URL, then
     * sorts by sort order and then title. Sort order defaults to the entry's index in the array.
     */
    private fun parseTutorials(array: JSONArray?): List<MobileTutorial> {
        if (array == null) return emptyList()
        return buildList {
            for (index in 0 until array.length()) {
                val json = array.optJSONObject(index) ?: continue
                val slug = json.optString("slug").trim()
                val videoUrl = json.optString("video_url").trim()
                if (!json.optBoolean("is_published", true) || slug.isBlank() || videoUrl.isBlank()) continue
                add(
                    MobileTutorial(
                        id = json.opt("id")?.toString().orEmpty(),
                        slug = slug,
                        title = json.optString("title", slug),
                        description = json.optNullableString("description"),
                        videoUrl = videoUrl,
                        provider = json.optString("provider", "youtube"),
                        category = json.optNullableString("category"),
                        sortOrder = json.optInt("sort_order", index),
                        updatedAt = json.optNullableString("updated_at"),
                    ),
                )
            }
        }.sortedWith(compareBy<MobileTutorial> { it.sortOrder }.thenBy { it.title })
    }

    /**
     * Entries that are not objects are skipped rather than failing the whole list.
     */
    private fun <T> JSONArray?.toObjects(parser: (JSONObject) -> T): List<T> {
        if (this == null) return emptyList()
        return buildList {
            for (index in 0 until length()) {
                optJSONObject(index)?.let { add(parser(it)) }
            }
        }
    }

    /**
     * Absent keys, JSON null and blank values all become null.
     */
    private fun JSONObject.optNullableString(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).ifBlank { null } else null

    /**
     * Values that getInt cannot convert give null instead of throwing.
     */
    private fun JSONObject.optNullableInt(key: String): Int? =
        if (has(key) && !isNull(key)) runCatching { getInt(key) }.getOrNull() else null
}
