/*
 * Writes the final numbers to an XLSX export under the given directory through XlsxExporter,
 * applying the naming options current at call time, and returns the exporter's File.
 */
package cloud.telsara.extractor.ui

import androidx.compose.runtime.MutableState

import cloud.telsara.extractor.processing.ContactNamingOptions
import cloud.telsara.extractor.processing.XlsxExporter

import java.io.File
import java.util.SortedSet

internal suspend fun exportXlsxFile(
    finalNumbers: SortedSet<String>,
    directory: File,
    namingOptions: MutableState<ContactNamingOptions>
): File = XlsxExporter.export(
    baseNumbers = finalNumbers,
    outputRoot = directory,
    namingOptions = namingOptions.value
)
