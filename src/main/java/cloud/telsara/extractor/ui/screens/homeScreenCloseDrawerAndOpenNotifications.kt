/*
 * The notifications callback is deferred until the drawer has completed closing, keeping this
 * order.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAndOpenNotifications(
    drawerState: DrawerState,
    onOpenNotifications: () -> Unit
) {
    drawerState.close()
    onOpenNotifications()
}
