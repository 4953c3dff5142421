/*
 * Keeps one set of naming options in private shared preferences: load reads raw values back into
 * ContactNamingOptions, save writes the normalized ones, and recordGoogleCreated saves an advanced
 * start after contacts are created so the next run continues the sequence.
 */
package cloud.telsara.extractor.processing

import android.content.Context

/**
 * The naming settings chosen in the drawer, also used to continue a sequence in Google Contacts.
 */
class ContactNamingPreferenceStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    /**
     * Nothing stored, or an unknown mode name, reads as phone-number naming with the defaults.
     */
    fun load(): ContactNamingOptions {
        val mode = runCatching { ContactNamingMode.valueOf(preferences.getString(KEY_MODE, null).orEmpty()) }
            .getOrDefault(ContactNamingMode.PHONE_NUMBER)
        // Stored numbers go in as raw values; ContactNamingOptions clamps them when names are
        // built.
        return ContactNamingOptions(
            mode = mode,
            prefix = preferences.getString(KEY_PREFIX, null) ?: ContactNamingOptions.DEFAULT_PREFIX,
            startNumber = preferences.getInt(KEY_START_NUMBER, ContactNamingOptions.DEFAULT_START_NUMBER),
            padding = preferences.getInt(KEY_PADDING, ContactNamingOptions.DEFAULT_PADDING)
        )
    }

    /**
     * The normalized values are stored, so load() gives the same names as options.
     */
    fun save(options: ContactNamingOptions) {
        // apply writes asynchronously, but a following load already sees the new values.
        preferences.edit()
            .putString(KEY_MODE, options.mode.name)
            .putString(KEY_PREFIX, options.normalizedPrefix)
            .putInt(KEY_START_NUMBER, options.normalizedStartNumber)
            .putInt(KEY_PADDING, options.normalizedPadding)
            .apply()
    }

    /**
     * createdCount is the total created so far with these options, not an increment, so repeated
     * progress reports store the same result. A custom sequence is stored continuing after the
     * last created name; phone-number naming has nothing to continue and stores nothing.
     */
    fun recordGoogleCreated(options: ContactNamingOptions, createdCount: Int) {
        // Callers must keep passing the options the run started with: options reloaded after a
        // save already carry the advanced start, and adding createdCount to them would count the
        // same contacts twice.
        if (options.mode != ContactNamingMode.CUSTOM_SEQUENCE || createdCount <= 0) return
        // Example: start 7 and 3 created used 7, 8 and 9, so 10 is stored.
        val nextStart = (options.normalizedStartNumber.toLong() + createdCount)
            .coerceAtMost(ContactNamingOptions.MAX_START_NUMBER.toLong())
            .toInt()
        save(options.copy(startNumber = nextStart))
    }

    private companion object {
        /**
         * Renaming the file or a key loses the settings already stored.
         */
        const val PREFERENCES_NAME = "telsara_contact_naming"
        const val KEY_MODE = "mode"
        const val KEY_PREFIX = "prefix"
        const val KEY_START_NUMBER = "start_number"
        const val KEY_PADDING = "padding"
    }
}
