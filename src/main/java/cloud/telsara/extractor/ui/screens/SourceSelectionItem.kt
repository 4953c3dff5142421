/*
 * Describes one selectable source; memberCount defaults to count, unresolvedCount to zero.
 */
package cloud.telsara.extractor.ui.screens

data class SourceSelectionItem(
    val key: String,
    val name: String,
    val count: Int,
    val memberCount: Int = count,
    val unresolvedCount: Int = 0,
)
