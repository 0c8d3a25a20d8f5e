/*
 * Callback taking no arguments that forwards each call to the view model's dismissUpdate.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

internal class RsAppDismissUpdate(private val viewModel: SessionViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissUpdate()
    }
}
