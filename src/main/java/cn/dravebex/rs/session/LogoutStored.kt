/*
 * Logs out whatever ticket the store loads, if any, then clears the store.
 */
package cn.dravebex.rs.session

fun SessionViewModel.logoutStored() {
    store.load()?.let { api.logout(it) }; store.clear()
}
