/*
 * Joins a joinable friend's session, otherwise sends an invite by Steam ID.
 */
package app.jalmetra.ui.component

import app.jalmetra.service.SteamOverlayClient

internal suspend fun inviteFriend(
    friend: SteamOverlayClient.Friend,
    state: SteamInviteState,
) {
    if (friend.isJoinable()) state.join(friend) else state.invite(friend.steamId)
}
