/*
 * Copies a local file into a content URI through the content resolver, opened with mode "w". It
 * returns the byte count reported by copyTo, and use closes both streams.
 */
package cloud.telsara.extractor.ui

import android.content.Context
import android.net.Uri
import java.io.File

internal fun copyFileToUri(context: Context, destination: Uri, file: File): Long {
    val output = context.contentResolver.openOutputStream(destination, "w")
        ?: throw IllegalStateException("تعذر فتح موقع الحفظ")
    return output.use { opened ->
        file.inputStream().use { input ->
            input.copyTo(opened)
        }
    }
}
