/*
 * Names the extraction steps, each carrying an Arabic display label; declaration order sets their
 * ordinals.
 */
package cloud.telsara.extractor.processing

enum class ExtractionStage(val label: String) {
    READING("قراءة الملف"),
    DECRYPTING("فك التشفير"),
    PREPARING_DATABASE("تجهيز قاعدة البيانات"),
    EXTRACTING_NUMBERS("استخراج الأرقام"),
    CREATING_CSV("إنشاء ملفات التصدير")
}
