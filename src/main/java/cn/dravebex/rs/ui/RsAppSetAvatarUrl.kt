/*
 * Callback that passes the given url string straight to the view model's setAvatarUrl.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

internal class RsAppSetAvatarUrl(private val viewModel: SessionViewModel) : (String) -> Unit {
    override fun invoke(url: String) {
        viewModel.setAvatarUrl(url)
    }
}
