// Stand-in for the app backend (license.extractor-service.example and api.vendor.example,
// /api/mobile-tool): bootstrap (the device's plan, the plans, its free balance, the tutorials),
// trial/grant (grants contacts from the device's free balance per result set) and tutorials, from
// stubs/data/plans.json and tutorials.json and the grants it has counted.
package stubs

import org.json.JSONArray
import org.json.JSONObject

class AppBackend {
    private val given = HashMap<String?, Int>()
    private val paid = HashSet<String?>()
    private val grants = HashMap<String, HashMap<String, Int>>()

    @Synchronized
    fun reset() {
        given.clear()
        paid.clear()
        grants.clear()
    }

    /** Adds n contacts to the free balance of [deviceId] (a trial_device_id), or of every device when null. */
    @Synchronized
    fun giveBalance(deviceId: String?, n: Int) {
        given[deviceId] = (given[deviceId] ?: 0) + n
    }

    /** Makes [deviceId] (or every device when null) answer as the first paid plan of the data. */
    @Synchronized
    fun setPaid(deviceId: String?, paid: Boolean = true) {
        if (paid) this.paid += deviceId else this.paid -= deviceId
    }

    @Synchronized
    fun granted(deviceId: String, resultSetId: String): Int = grants[deviceId]?.get(resultSetId) ?: 0

    @Synchronized
    fun used(deviceId: String): Int = grants[deviceId]?.values?.sum() ?: 0

    fun handle(call: Call, path: String) {
        when (path) {
            "/bootstrap" -> if (call.method == "POST") bootstrap(call) else call.methodNotAllowed()
            "/trial/grant" -> if (call.method == "POST") grant(call) else call.methodNotAllowed()
            "/tutorials" -> if (call.method == "GET") call.json(200, JSONObject().put("tutorials", tutorials())) else call.methodNotAllowed()
            else -> call.notFound()
        }
    }

    private fun bootstrap(call: Call) {
        val body = call.body() ?: JSONObject()
        val device = body.text("trial_device_id").ifEmpty { return call.missing(listOf("trial_device_id")) }
        val data = StubServers.readData("plans.json")
        val plans = data.getJSONArray("plans").objects()
        val plan = if (isPaid(device)) plans.first { it.optBoolean("is_paid") } else plans.first { it.optString("key") == "free" }
        call.json(
            200,
            JSONObject()
                .put("config_version", data.optString("config_version"))
                .put("plan", plan)
                .put("trial", trial(device, data))
                .put("plans", JSONArray(plans))
                .put("tutorials", tutorials()),
        )
    }

    private fun grant(call: Call) {
        // Licence tokens come only from the licence server, which issues none.
        if (call.bearer != null) {
            return call.json(401, JSONObject().put("error_code", "TOKEN_INVALID").put("message", "Unknown device token."))
        }
        val body = call.body() ?: JSONObject()
        val missing = listOf("trial_device_id", "result_set_id").filter { body.text(it).isEmpty() } +
            listOf("requested_count").filter { body.optInt(it, 0) < 1 }
        if (missing.isNotEmpty()) return call.missing(missing)
        val device = body.text("trial_device_id")
        val resultSet = body.text("result_set_id")
        val requested = body.getInt("requested_count")
        val data = StubServers.readData("plans.json")
        val count = synchronized(this) {
            if (isPaid(device)) {
                requested
            } else {
                // A result set already granted is not charged again; it only tops up from what remains.
                val sets = grants.getOrPut(device) { HashMap() }
                val before = sets[resultSet] ?: 0
                val extra = (requested - before).coerceAtMost(remaining(device, data)).coerceAtLeast(0)
                (before + extra).also { if (it > 0) sets[resultSet] = it }
            }
        }
        call.json(
            200,
            JSONObject()
                .put("granted", count > 0)
                .put("granted_count", count)
                .put("result_set_id", resultSet)
                .put("trial", trial(device, data)),
        )
    }

    @Synchronized
    private fun isPaid(device: String) = device in paid || null in paid

    @Synchronized
    private fun limit(device: String, data: JSONObject) = data.optInt("free_balance", 0) + (given[null] ?: 0) + (given[device] ?: 0)

    @Synchronized
    private fun remaining(device: String, data: JSONObject) = (limit(device, data) - used(device)).coerceAtLeast(0)

    @Synchronized
    private fun trial(device: String, data: JSONObject): JSONObject {
        val limit = limit(device, data)
        val remaining = remaining(device, data)
        return JSONObject()
            .put("limit", limit)
            .put("used", used(device))
            .put("reserved", 0)
            .put("remaining", remaining)
            .put("exhausted", limit > 0 && remaining == 0)
    }

    private fun tutorials(): JSONArray =
        JSONArray(StubServers.readData("tutorials.json").getJSONArray("tutorials").objects().filter { it.optBoolean("is_published", true) })
}
