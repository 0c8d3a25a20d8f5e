/*
 * The held view model's closeSub runs whenever this no-argument callback is invoked.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

internal class RsAppCloseSub9(private val viewModel: SessionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.closeSub()
    }
}
