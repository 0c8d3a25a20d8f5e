/*
 * Binds vm.closeSub into a no-argument callback for the given view model.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

private fun closeSubRef24(vm: SessionViewModel): () -> Unit = vm::closeSub
