/*
 * Wraps another comparator. When it reports a tie, items are ordered by MutableLabel key instead,
 * and both arguments must be MutableLabel.
 */
package cloud.telsara.extractor.processing

internal class MutableLabelThenKeyComparator<T>(private val comparator: Comparator<T>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val primary = comparator.compare(a, b)
        if (primary != 0) return primary
        return compareValues((a as WhatsAppDatabaseExtractor.MutableLabel).key, (b as WhatsAppDatabaseExtractor.MutableLabel).key)
    }
}
