// Stand-in for the licence server (license.toolvault.example/api/mobile-tool/licenses): it knows no
// licence and issues no device token, so every activation and validation is refused, with an
// error_code that LicenseMessageMapper maps, chosen from the request.
package stubs

import org.json.JSONObject

class LicenceServer {
    fun handle(call: Call, path: String) {
        if (call.method != "POST") return call.methodNotAllowed()
        when (path) {
            "/activate" -> {
                val body = call.body() ?: return refuse(call, 400, "INVALID_INPUT", "The request body must be a JSON object.")
                val missing = listOf("license_key", "device_code").filter { body.text(it).isEmpty() }
                when {
                    missing.isNotEmpty() -> refuse(call, 422, "MISSING_INPUT", "Missing: ${missing.joinToString()}")
                    body.text("app_id") != APP_ID -> refuse(call, 400, "INVALID_INPUT", "Unknown app_id.")
                    else -> refuse(call, 404, "LICENSE_NOT_FOUND", "No licence matches this key.")
                }
            }
            "/validate" -> {
                // No device token was ever issued, so any token (or none) is unknown.
                refuse(call, 401, "TOKEN_INVALID", if (call.bearer == null) "A device token is required." else "Unknown device token.")
            }
            else -> call.notFound()
        }
    }

    private fun refuse(call: Call, status: Int, code: String, message: String) = call.json(
        status,
        JSONObject().put("allowed", false).put("error_code", code).put("message", message).put("server_time", now()),
    )

    private companion object {
        const val APP_ID = "cloud.telsara.extractor"
    }
}
