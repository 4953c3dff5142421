/*
 * Orders MutableGroup items by display name. Each argument is cast, so any other type throws
 * ClassCastException.
 */
package cloud.telsara.extractor.processing

internal class MutableGroupDisplayNameComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((a as WhatsAppDatabaseExtractor.MutableGroup).displayName(), (b as WhatsAppDatabaseExtractor.MutableGroup).displayName())
}
