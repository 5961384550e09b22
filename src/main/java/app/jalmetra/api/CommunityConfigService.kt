package app.jalmetra.api

import java.util.concurrent.ConcurrentHashMap

/**
 * Source of the community-shared configs that the community configs dialog lists. It keeps the
 * pages read for the dialog, so paging back does not ask the server again; [clearConfigCache]
 * drops them before a refresh or a retry.
 */
class CommunityConfigService {
    private val pages = ConcurrentHashMap<String, CommunityConfigPage>()

    fun clearConfigCache() {
        pages.clear()
    }
}
