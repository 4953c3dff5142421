/*
 * Carries one extraction run's counts, output files and labels, and derives whether the export was
 * capped and by how many.
 */
package cloud.telsara.extractor.processing

import java.io.File
import kotlin.ranges.coerceAtLeast

data class ExtractionResult(
    val totalCount: Int,
    val exportedCount: Int,
    val csvFile: File,
    val xlsxFile: File? = null,
    val vcfFile: File? = null,
    val numbers: List<String> = emptyList(),
    val countrySelectionLabel: String? = null,
    val countryFilterApplied: Boolean = false,
    val namingLabel: String? = null,
    val sourceSelectionLabel: String? = null
) {
    val isLimited: Boolean
        get() = exportedCount < totalCount

    /**
     * Clamped at zero: totalCount 5 with exportedCount 7 gives 0, not -2.
     */
    val lockedCount: Int
        get() = (totalCount - exportedCount).coerceAtLeast(0)
}
