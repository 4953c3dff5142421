/*
 * Turns a server error code into an Arabic message for the user. Codes it does not know fall back
 * to the server's own message, or to a generic text when that message is blank.
 */
package cloud.telsara.extractor.license

import java.util.Locale

internal object LicenseMessageMapper {
    fun messageFor(errorCode: String, serverMessage: String): String {
        // Uppercasing with Locale.ROOT does not depend on the device language, so
        // "license_expired" still matches "LICENSE_EXPIRED".
        return when (errorCode.uppercase(Locale.ROOT)) {
            "INVALID_INPUT", "MISSING_INPUT" -> "تحقق من كود التفعيل ثم حاول مرة أخرى."
            "LICENSE_NOT_FOUND" -> "كود التفعيل غير صحيح."
            "LICENSE_SUSPENDED" -> "تم إيقاف هذا الترخيص."
            "LICENSE_REVOKED" -> "تم إلغاء هذا الترخيص."
            "LICENSE_NOT_STARTED" -> "لم تبدأ صلاحية هذا الترخيص بعد."
            "LICENSE_EXPIRED" -> "انتهت صلاحية الترخيص."
            "LICENSE_NOT_ACTIVE" -> "هذا الترخيص غير نشط."
            "MAX_DEVICES_REACHED" -> "تم الوصول إلى الحد الأقصى للأجهزة المسموح بها."
            "DEVICE_BLOCKED" -> "تم حظر هذا الجهاز من استخدام الترخيص."
            "DEVICE_NOT_ACTIVATED" -> "هذا الجهاز غير مرتبط بالترخيص."
            "RATE_LIMITED" -> "تم تجاوز عدد المحاولات المسموح بها. حاول لاحقاً."
            "TOKEN_EXPIRED" -> "انتهت جلسة التفعيل. أدخل كود التفعيل مرة أخرى."
            "TOKEN_INVALID" -> "انتهت جلسة التفعيل. أدخل كود التفعيل مرة أخرى."
            "APP_VERSION_BLOCKED" -> "يجب تحديث التطبيق للمتابعة."
            "SERVER_ERROR" -> "حدث خطأ في خادم التفعيل. حاول لاحقاً."
            else -> serverMessage.takeIf { it.isNotBlank() } ?: "تعذر التحقق من الترخيص."
        }
    }
}
