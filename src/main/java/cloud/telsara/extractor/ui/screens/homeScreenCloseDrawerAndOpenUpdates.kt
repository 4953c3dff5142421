/*
 * Runs the updates callback after the drawer finishes closing, never while it is animating.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAndOpenUpdates(
    drawerState: DrawerState,
    onOpenUpdates: () -> Unit
) {
    drawerState.close()
    onOpenUpdates()
}
