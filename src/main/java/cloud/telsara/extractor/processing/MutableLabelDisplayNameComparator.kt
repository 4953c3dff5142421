/*
 * Orders MutableLabel items by display name. Each argument is cast, so any other type throws
 * ClassCastException.
 */
package cloud.telsara.extractor.processing

internal class MutableLabelDisplayNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as WhatsAppDatabaseExtractor.MutableLabel).displayName(), (b as WhatsAppDatabaseExtractor.MutableLabel).displayName())
}
