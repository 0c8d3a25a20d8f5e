/*
 * Wraps the view model as a no-argument callback that calls closeSub.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

internal class RsAppCloseSub7(private val viewModel: SessionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeSub()
    }
}
