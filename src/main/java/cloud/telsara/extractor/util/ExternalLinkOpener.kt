package cloud.telsara.extractor.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** Opens only simple absolute HTTPS links. Relative, HTTP, and custom-scheme URLs are rejected. */
object ExternalLinkOpener {
    @Suppress("TooGenericExceptionCaught", "SwallowedException") // Untrusted URI parsing and external app launch failures must remain recoverable.
    fun openHttps(context: Context, rawUrl: String?): Boolean {
        // A null URL becomes empty and then fails the scheme check below.
        val uri = runCatching { Uri.parse(rawUrl.orEmpty().trim()) }.getOrNull() ?: return false
        if (!uri.scheme.equals("https", ignoreCase = true) || uri.host.isNullOrBlank()) return false
        return runCatching {
            // NEW_TASK lets a non-Activity context start the viewer; any launch failure returns
            // false.
            context.startActivity(Intent(Intent.ACTION_VIEW, uri).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) })
            true
        }.getOrDefault(false)
    }
}
