/*
 * Loads a previously saved extraction session from the given store, passing a null result through
 * unchanged.
 */
package cloud.telsara.extractor.ui

import cloud.telsara.extractor.session.ExtractionSessionStore
import cloud.telsara.extractor.session.RestoredExtractionSession

internal suspend fun loadRestoredSession(sessionStore: ExtractionSessionStore): RestoredExtractionSession? {
    return sessionStore.load()
}
