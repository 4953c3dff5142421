// Stand-in for the notification server (api.notify-host.example/api/mobile-tool/notifications):
// register keeps each device's push token; feed lists the notifications of stubs/data/notifications.json
// (and those a test adds) meant for the asking device: broadcast ones and those targeted at it.
package stubs

import org.json.JSONArray
import org.json.JSONObject

class NotificationServer {
    private val tokens = HashMap<String, String>()
    private val added = mutableListOf<JSONObject>()

    @Synchronized
    fun reset() {
        tokens.clear()
        added.clear()
    }

    @Synchronized
    fun tokenOf(deviceCode: String): String? = tokens[deviceCode]

    /** Adds a notification for [deviceCode], or for every device when null. */
    @Synchronized
    fun add(deviceCode: String?, id: String, title: String, body: String, action: String = "notifications", actionValue: String? = null) {
        added += JSONObject().put("id", id).put("title", title).put("body", body).put("action", action)
            .put("action_value", actionValue ?: "").put("sent_at", now())
            .put("target", deviceCode?.let { JSONArray().put(it) } ?: "all")
    }

    fun handle(call: Call, path: String) {
        when (path) {
            "/register" -> {
                if (call.method != "POST") return call.methodNotAllowed()
                val body = call.body() ?: JSONObject()
                val missing = listOf("device_code", "fcm_token").filter { body.text(it).isEmpty() }
                if (missing.isNotEmpty()) return call.missing(missing)
                synchronized(this) { tokens[body.text("device_code")] = body.text("fcm_token") }
                call.json(200, JSONObject().put("registered", true).put("device_code", body.text("device_code")))
            }
            "/feed" -> {
                if (call.method != "GET") return call.methodNotAllowed()
                val device = call.query["device_code"].orEmpty().ifEmpty { return call.missing(listOf("device_code")) }
                val all = StubServers.readData("notifications.json").getJSONArray("notifications").objects() +
                    synchronized(this) { added.toList() }
                val mine = all.filter { item ->
                    when (val target = item.opt("target")) {
                        is JSONArray -> (0 until target.length()).any { target.optString(it) == device }
                        else -> target == null || target == "all"
                    }
                }.sortedByDescending { it.optString("sent_at") }
                val feed = mine.map { item ->
                    JSONObject().put("id", item.text("id")).put("title", item.text("title")).put("body", item.text("body"))
                        .put("action", item.text("action")).put("action_value", item.text("action_value"))
                        .put("sent_at", item.text("sent_at")).put("read", false)
                }
                call.json(200, JSONObject().put("notifications", JSONArray(feed)))
            }
            else -> call.notFound()
        }
    }
}
