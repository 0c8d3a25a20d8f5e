/*
 * Callback that hands its set of integer ids directly to openRenew on the view model.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

internal class RsAppOpenRenew(private val viewModel: SessionViewModel) : (Set<Int>) -> Unit {
    override fun invoke(ids: Set<Int>) {
        viewModel.openRenew(ids)
    }
}
