/*
 * Returns the client's getCurrentUser as a bound function reference, without calling it.
 */
package app.jalmetra.ui.component.dialog

import app.jalmetra.mods.NexusApiClient

internal fun importFileUser(client: NexusApiClient) = client::getCurrentUser
