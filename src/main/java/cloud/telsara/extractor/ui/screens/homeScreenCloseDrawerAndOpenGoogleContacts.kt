/*
 * The Google Contacts callback runs only after the drawer's suspending close call has returned.
 */
package cloud.telsara.extractor.ui.screens

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawerAndOpenGoogleContacts(
    drawerState: DrawerState,
    onOpenGoogleContacts: () -> Unit
) {
    drawerState.close()
    onOpenGoogleContacts()
}
