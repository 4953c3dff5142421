/*
 * Compile-time constants that fix this build as a non-debug release with one application id,
 * version code and version name.
 */
package cloud.telsara.extractor

/**
 * Stands in for the BuildConfig that the Android Gradle plugin generates; the Maven build has none.
 * The version matches the one MobileAppApi, UpdateApi, UpdateManager and NotificationApi send.
 */
object BuildConfig {
    const val DEBUG = false
    const val APPLICATION_ID = "cloud.telsara.extractor"
    const val BUILD_TYPE = "release"
    const val VERSION_CODE = 25
    const val VERSION_NAME = "0.5.9"
}
