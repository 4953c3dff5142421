/*
 * Splits phone numbers into source, existing and new lists, with each count read from its list's
 * size.
 */
package cloud.telsara.extractor.google

data class GoogleContactsComparison(
    val sourceNumbers: List<String>,
    val existingNumbers: List<String>,
    val newNumbers: List<String>
) {
    /**
     * Recomputed on every access, and the class does not keep it equal to existingCount plus
     * newCount.
     */
    val totalCount: Int get() = sourceNumbers.size
    val existingCount: Int get() = existingNumbers.size
    val newCount: Int get() = newNumbers.size
}
