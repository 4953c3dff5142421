/*
 * Closes the drawer first and invokes the contact callback only after closing finishes.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAndOpenContact(
    drawerState: DrawerState,
    onOpenContact: () -> Unit
) {
    drawerState.close()
    onOpenContact()
}
