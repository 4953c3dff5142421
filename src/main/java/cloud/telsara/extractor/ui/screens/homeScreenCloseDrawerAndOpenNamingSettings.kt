/*
 * Closes the drawer and, once that suspend call returns, invokes the naming-settings callback.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAndOpenNamingSettings(
    drawerState: DrawerState,
    onOpenNamingSettings: () -> Unit
) {
    drawerState.close()
    onOpenNamingSettings()
}
