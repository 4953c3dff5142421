package cloud.telsara.extractor.ui.screens

import androidx.compose.material3.DrawerState

private suspend fun closeDrawerAndOpenContact(
    drawerState: DrawerState,
    onOpenContact: () -> Unit
) {
    drawerState.close()
    // Follows a completed close; an interrupted close leaves this uncalled.
    onOpenContact()
}
