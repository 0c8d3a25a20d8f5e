/*
 * Invoking this no-argument callback calls refreshAvatar on the view model it was built with.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

internal class RsAppRefreshAvatar(private val viewModel: SessionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.refreshAvatar()
    }
}
