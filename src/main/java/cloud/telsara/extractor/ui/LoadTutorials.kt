/*
 * Refreshes the tutorial list stored in the shared mobile bootstrap state, holding a refreshing
 * flag up for the UI while the request runs.
 */
package cloud.telsara.extractor.ui

import androidx.compose.runtime.MutableState
import cloud.telsara.extractor.mobile.MobileAppApi
import cloud.telsara.extractor.mobile.MobileBootstrap

internal suspend fun loadTutorials(
    api: MobileAppApi,
    tutorialsRefreshing: MutableState<Boolean>,
    mobileBootstrap: MutableState<MobileBootstrap>,
) {
    tutorialsRefreshing.value = true
    // On a failed result the previous tutorials stay unchanged, and the flag below is still
    // cleared.
    api.tutorials()
        .onSuccess { tutorials ->
            mobileBootstrap.value = mobileBootstrap.value.copy(tutorials = tutorials)
        }
    tutorialsRefreshing.value = false
}
