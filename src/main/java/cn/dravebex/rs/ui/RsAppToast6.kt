/*
 * Callback that passes each message string straight to the view model's toast method.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

internal class RsAppToast6(private val viewModel: SessionViewModel) : (String) -> Unit {
    override fun invoke(message: String) {
        viewModel.toast(message)
    }
}
