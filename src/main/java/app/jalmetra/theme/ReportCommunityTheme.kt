/*
 * Forwards a report with reason and details to the community service.
 */
package app.jalmetra.theme

suspend fun ThemeManager.reportCommunityTheme(communityId: String, reason: String, details: String) {
    community.report(communityId, reason, details)
}
