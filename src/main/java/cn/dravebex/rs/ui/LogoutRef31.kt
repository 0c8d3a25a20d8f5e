/*
 * Binds vm.logout into a no-argument callback for the given view model.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

private fun logoutRef31(vm: SessionViewModel): () -> Unit = vm::logout
