/*
 * Fetches a contacts snapshot by handing the token and email to the People API client.
 */
package cloud.telsara.extractor.ui.screens

import cloud.telsara.extractor.google.GoogleContactsSnapshot
import cloud.telsara.extractor.google.GooglePeopleApi

private suspend fun loadContactsSnapshot(
    peopleApi: GooglePeopleApi,
    token: String,
    email: String,
): GoogleContactsSnapshot = peopleApi.loadContacts(token, email)
