/*
 * Writes the final numbers to a VCF export under the given directory through VcfExporter, applying
 * the naming options current at call time, and returns the exporter's File.
 */
package cloud.telsara.extractor.ui

import androidx.compose.runtime.MutableState

import cloud.telsara.extractor.processing.ContactNamingOptions
import cloud.telsara.extractor.processing.VcfExporter

import java.io.File
import java.util.SortedSet

internal suspend fun exportVcfFile(
    finalNumbers: SortedSet<String>,
    directory: File,
    namingOptions: MutableState<ContactNamingOptions>
): File = VcfExporter.export(
    baseNumbers = finalNumbers,
    outputRoot = directory,
    namingOptions = namingOptions.value
)
