// Stand-in for the Google People API (people.googleapis.com/v1): keeps each account's contacts in
// memory, lists them page by page (people/me/connections) and creates them (people:batchCreateContacts).
// The bearer token must be one the Google sign-in stand-in (StubAccounts in stubs/sdk) handed out.
package stubs

import com.google.android.gms.auth.api.identity.StubAccounts
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject

class PeopleServer {
    private class Person(val id: Int, val name: String, val phone: String)

    private val accounts = HashMap<String, MutableList<Person>>()
    private var nextId = 1

    @Synchronized
    fun reset() {
        accounts.clear()
        nextId = 1
    }

    @Synchronized
    fun addContact(email: String, name: String, phone: String) {
        accounts.getOrPut(email) { mutableListOf() } += Person(nextId++, name, phone)
    }

    /** The account's contacts as name to phone, oldest first. */
    @Synchronized
    fun contactsOf(email: String): List<Pair<String, String>> = accounts[email].orEmpty().map { it.name to it.phone }

    fun handle(call: Call, path: String) {
        val email = call.bearer?.let { StubAccounts.verify(it) } ?: return error(
            call, 401, "UNAUTHENTICATED",
            "Request had invalid authentication credentials. Expected OAuth 2 access token, login cookie or other valid authentication credential.",
        )
        when (path) {
            "/people/me/connections" -> if (call.method == "GET") list(call, email) else call.methodNotAllowed()
            "/people:batchCreateContacts" -> if (call.method == "POST") create(call, email) else call.methodNotAllowed()
            else -> error(call, 404, "NOT_FOUND", "Requested entity was not found.")
        }
    }

    private fun list(call: Call, email: String) {
        val fields = call.query["personFields"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        if (fields.isEmpty()) return error(call, 400, "INVALID_ARGUMENT", "personFields mask is required. Please specify one or more valid paths.")
        val size = call.query["pageSize"]?.toIntOrNull() ?: 100
        if (size !in 1..1000) return error(call, 400, "INVALID_ARGUMENT", "pageSize must be between 1 and 1000.")
        // Any base64 "offset:N" token is accepted, even one from another request, while real page
        // tokens are opaque and only valid with the same parameters as the call that returned
        // them.
        val start = call.query["pageToken"]?.let { token ->
            runCatching { String(Base64.getUrlDecoder().decode(token)).removePrefix("offset:").toInt() }.getOrNull()
                ?: return error(call, 400, "INVALID_ARGUMENT", "Page token is not valid.")
        } ?: 0
        val people = synchronized(this) { accounts[email].orEmpty().toList() }
        val page = people.drop(start).take(size)
        val result = JSONObject()
            .put("connections", JSONArray(page.map { render(it, fields) }))
            .put("totalPeople", people.size)
            .put("totalItems", people.size)
        if (start + size < people.size) {
            result.put("nextPageToken", Base64.getUrlEncoder().encodeToString("offset:${start + size}".toByteArray()))
        }
        call.json(200, result)
    }

    private fun create(call: Call, email: String) {
        val fields = call.query["readMask"].orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        if (fields.isEmpty()) return error(call, 400, "INVALID_ARGUMENT", "readMask is required. Please specify one or more valid paths.")
        val contacts = call.body()?.optJSONArray("contacts")?.objects()
            ?: return error(call, 400, "INVALID_ARGUMENT", "Invalid JSON payload received.")
        if (contacts.size !in 1..200) return error(call, 400, "INVALID_ARGUMENT", "contacts must hold between 1 and 200 entries.")
        val created = synchronized(this) {
            contacts.map { entry ->
                val person = entry.optJSONObject("contactPerson") ?: JSONObject()
                // Only the first names and phoneNumbers entries are read, and only givenName (or
                // displayName when it is empty), so familyName and further numbers are dropped,
                // unlike the real API, which keeps them.
                val name = person.optJSONArray("names")?.optJSONObject(0)
                val phone = person.optJSONArray("phoneNumbers")?.optJSONObject(0)?.text("value").orEmpty()
                Person(nextId++, name?.text("givenName")?.ifEmpty { name.text("displayName") }.orEmpty(), phone)
                    .also { accounts.getOrPut(email) { mutableListOf() } += it }
            }
        }
        call.json(200, JSONObject().put("createdPeople", JSONArray(created.map {
            JSONObject().put("httpStatusCode", 200).put("requestedResourceName", "people/c${it.id}").put("person", render(it, fields))
        })))
    }

    private fun render(person: Person, fields: Set<String>): JSONObject {
        val json = JSONObject().put("resourceName", "people/c${person.id}").put("etag", "%${person.id}")
        if ("names" in fields && person.name.isNotEmpty()) {
            json.put("names", JSONArray().put(JSONObject().put("displayName", person.name).put("givenName", person.name)))
        }
        if ("phoneNumbers" in fields && person.phone.isNotEmpty()) {
            // The type is always mobile here, whatever the request sent, unlike the real API,
            // which keeps the given type.
            val phone = JSONObject().put("value", person.phone).put("type", "mobile")
            val digits = person.phone.filter { it.isDigit() }
            if (person.phone.trim().startsWith("+") && digits.length in 7..15) phone.put("canonicalForm", "+$digits")
            json.put("phoneNumbers", JSONArray().put(phone))
        }
        return json
    }

    private fun error(call: Call, code: Int, status: String, message: String) =
        call.json(code, JSONObject().put("error", JSONObject().put("code", code).put("message", message).put("status", status)))
}
