/*
 * Keeps a list of notifications as one JSON array string in private shared preferences and
 * publishes the unread count through a state flow shared by every instance. Each read parses the
 * whole array again, skips entries without an id or title, and sorts the rest newest first. Each
 * change reads the list, edits it, writes all of it back under one shared lock, and then publishes
 * the count again. When an incoming copy replaces a stored one, the entry stays read if either
 * copy was read.
 */
package cloud.telsara.extractor.notifications

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

class NotificationStore(context: Context) {

    private val preferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE
    )

    /**
     * A new instance recounts unread items from storage, so the shared flow matches the stored
     * data before any write happens.
     */
    init {
        publishSignal()
    }

    /**
     * A missing or malformed string gives an empty list instead of an exception. An entry without
     * sent_at gets the current time, so it sorts first until a save writes that time down.
     */
    fun all(): List<HeroNotification> {
        val raw = preferences.getString(KEY_ITEMS, null) ?: return emptyList()
        return runCatching {
            val array = JSONArray(raw)
            buildList {
                for (index in 0 until array.length()) {
                    val item = array.optJSONObject(index) ?: continue
                    val id = item.optString("id").trim()
                    val title = item.optString("title").trim()
                    if (id.isBlank() || title.isBlank()) continue
                    add(
                        HeroNotification(
                            id = id,
                            title = title,
                            body = item.optString("body").trim(),
                            action = NotificationAction.normalize(item.optString("action")),
                            actionValue = item.optString("action_value").trim().ifBlank { null },
                            sentAtMillis = item.optLong("sent_at", System.currentTimeMillis()),
                            read = item.optBoolean("read", false)
                        )
                    )
                }
            }.sortedByDescending { it.sentAtMillis }
        }.getOrDefault(emptyList())
    }

    fun unreadCount(): Int = all().count { !it.read }

    /**
     * The new copy replaces the stored one, except for the read flag. The list is then cut to the
     * 200 newest, so a notification older than all 200 kept items is dropped at once.
     */
    fun upsert(notification: HeroNotification) = synchronized(saveLock) {
        val items = all().toMutableList()
        val index = items.indexOfFirst { it.id == notification.id }
        if (index >= 0) {
            items[index] = notification.copy(read = items[index].read || notification.read)
        } else {
            items += notification
        }
        save(items.sortedByDescending { it.sentAtMillis }.take(MAX_ITEMS))
    }

    /**
     * If the incoming list holds the same id twice, the later copy wins. Its read flag is still
     * true if any earlier copy was read.
     */
    fun upsertAll(notifications: List<HeroNotification>): Unit = synchronized(saveLock) {
        if (notifications.isEmpty()) return
        val merged = all().associateBy { it.id }.toMutableMap()
        notifications.forEach { notification ->
            val existing = merged[notification.id]
            merged[notification.id] = notification.copy(
                read = existing?.read == true || notification.read
            )
        }
        save(merged.values.sortedByDescending { it.sentAtMillis }.take(MAX_ITEMS))
    }

    /**
     * An unknown id changes nothing, but the list is still rewritten and the signal republished.
     */
    fun markRead(id: String) = synchronized(saveLock) {
        save(all().map { if (it.id == id) it.copy(read = true) else it })
    }

    fun markAllRead() = synchronized(saveLock) {
        save(all().map { it.copy(read = true) })
    }

    fun clear() {
        preferences.edit().remove(KEY_ITEMS).apply()
        publishSignal()
    }

    private fun save(items: List<HeroNotification>) {
        val array = JSONArray()
        items.forEach { notification ->
            array.put(
                JSONObject()
                    .put("id", notification.id)
                    .put("title", notification.title)
                    .put("body", notification.body)
                    .put("action", notification.action)
                    .put("action_value", notification.actionValue.orEmpty())
                    .put("sent_at", notification.sentAtMillis)
                    .put("read", notification.read)
            )
        }
        // apply writes to disk in the background but updates the in-memory preferences first, so
        // the unread count computed just after this sees the new list.
        preferences.edit().putString(KEY_ITEMS, array.toString()).apply()
        publishSignal()
    }

    /**
     * The nanoTime revision makes each snapshot distinct. Without it, a save that leaves the count
     * unchanged would produce an equal value, and the StateFlow would not emit it.
     */
    private fun publishSignal() {
        signals.value = Snapshot(
            unreadCount = unreadCount(),
            revision = System.nanoTime()
        )
    }

    data class Snapshot(
        val unreadCount: Int,
        val revision: Long
    )

    companion object {
        private const val PREFERENCES_NAME = "telsara_notification_center"
        private const val KEY_ITEMS = "items"
        private const val MAX_ITEMS = 200

        /**
         * Held in the companion object, so every store instance updates the same flow.
         */
        private val signals = MutableStateFlow(Snapshot(unreadCount = 0, revision = 0L))
        // Keeps the instances' read-modify-write saves from overwriting each other. The flow itself
        // is no lock: it holds its own monitor while a collector leaves it.
        private val saveLock = Any()
        val signalFlow: StateFlow<Snapshot> = signals
    }
}
