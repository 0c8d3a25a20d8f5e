/*
 * Binds vm.refresh into a no-argument callback for the given view model.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

private fun refreshRef16(vm: SessionViewModel): () -> Unit = vm::refresh
