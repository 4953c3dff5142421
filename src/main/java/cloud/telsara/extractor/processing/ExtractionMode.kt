/*
 * Which numbers an extraction takes: all, one-to-one chats, groups or labels.
 */
package cloud.telsara.extractor.processing

/**
 * Stored by name in the session, so constants must not be renamed. Each title is the Arabic text
 * shown for that mode.
 */
enum class ExtractionMode(val title: String) {
    ALL("جميع الأرقام"),
    INDIVIDUAL_CHATS("المحادثات الفردية"),
    GROUPS("المجموعات"),
    LABELS("التصنيفات")
}
