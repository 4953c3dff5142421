/*
 * Holds one tutorial video entry: provider, optional category and description, and sort position.
 */
package cloud.telsara.extractor.mobile

data class MobileTutorial(
    val id: String,
    val slug: String,
    val title: String,
    val description: String?,
    val videoUrl: String,
    val provider: String,
    val category: String?,
    val sortOrder: Int,
    val updatedAt: String?
)
