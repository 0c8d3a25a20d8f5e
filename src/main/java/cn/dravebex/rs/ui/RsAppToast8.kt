/*
 * Takes a message string and forwards it directly to toast on the constructor's view model.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

internal class RsAppToast8(private val viewModel: SessionViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        viewModel.toast(message)
    }
}
