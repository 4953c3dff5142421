/*
 * Holds the identifying and descriptive strings reported for one Android device.
 */
package cloud.telsara.extractor.license

data class AndroidDeviceProfile(
    val deviceCode: String,
    val deviceName: String,
    val deviceModel: String,
    val osVersion: String,
)
