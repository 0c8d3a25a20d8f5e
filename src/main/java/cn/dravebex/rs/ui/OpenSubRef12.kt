/*
 * Binds vm.openSub into a callback that takes the SubPage to pass on.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.model.SubPage
import cn.dravebex.rs.session.SessionViewModel

private fun openSubRef12(vm: SessionViewModel): (SubPage) -> Unit = vm::openSub
