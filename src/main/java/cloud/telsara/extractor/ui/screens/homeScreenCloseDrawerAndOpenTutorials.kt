/*
 * Closes the drawer, then invokes the tutorials callback once the suspending close has returned.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAndOpenTutorials(
    drawerState: DrawerState,
    onOpenTutorials: () -> Unit
) {
    drawerState.close()
    onOpenTutorials()
}
