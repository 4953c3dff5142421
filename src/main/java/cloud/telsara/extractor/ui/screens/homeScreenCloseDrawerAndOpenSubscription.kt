/*
 * Suspends until the drawer closes; the subscription callback is then invoked, never before.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAndOpenSubscription(
    drawerState: DrawerState,
    onOpenSubscription: () -> Unit
) {
    drawerState.close()
    onOpenSubscription()
}
