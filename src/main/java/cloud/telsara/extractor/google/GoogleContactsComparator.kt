/*
 * Splits the chosen numbers into those already among the existing numbers and those still to be
 * created, with one set lookup per number.
 */
package cloud.telsara.extractor.google

object GoogleContactsComparator {
    /**
     * Numbers are matched exactly, so both sides must already be normalized. Existing and new
     * numbers keep the order of selectedNumbers.
     */
    fun compare(
        selectedNumbers: List<String>,
        existingNormalizedNumbers: Set<String>
    ): GoogleContactsComparison {
        // Duplicates in selectedNumbers are kept, so both lists count entries rather than distinct
        // numbers.
        val (existing, new) = selectedNumbers.partition { it in existingNormalizedNumbers }
        return GoogleContactsComparison(
            sourceNumbers = selectedNumbers,
            existingNumbers = existing,
            newNumbers = new
        )
    }
}
