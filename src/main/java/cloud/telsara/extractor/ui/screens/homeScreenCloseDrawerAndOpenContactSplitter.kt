/*
 * Waits for the drawer to finish closing, then invokes the contact splitter callback.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAndOpenContactSplitter(
    drawerState: DrawerState,
    onOpenContactSplitter: () -> Unit
) {
    drawerState.close()
    onOpenContactSplitter()
}
