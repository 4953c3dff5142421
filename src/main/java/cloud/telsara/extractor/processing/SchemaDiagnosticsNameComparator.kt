/*
 * Orders Pair items by their String first component, ignoring case. It lowercases with
 * Locale.ROOT, so the order is the same on any device locale.
 */
package cloud.telsara.extractor.processing

import java.util.Locale

internal class SchemaDiagnosticsNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aName = (a as Pair<*, *>).first as String
        val bName = (b as Pair<*, *>).first as String
        return compareValues(aName.lowercase(Locale.ROOT), bName.lowercase(Locale.ROOT))
    }
}
