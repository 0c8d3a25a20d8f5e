/*
 * Identifies which secondary page is shown, with NONE for no sub-page.
 */
package cn.dravebex.rs.model

enum class SubPage {
    NONE,
    LEGAL_TERMS,
    LEGAL_PRIVACY,
    BIZ,
    BUY,
    RENEW,
    REDEEM,
    CARDS,
    ORDERS,
    ACCOUNT,
    NOTICES,
    CHANNEL,
    AGENT_USERS,
    REPORT,
    VIP,
    CPS,
    INVITE,
}
