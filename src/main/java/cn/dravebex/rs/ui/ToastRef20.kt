/*
 * Binds vm.toast into a callback taking one String for the view model.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

private fun toastRef20(vm: SessionViewModel): (String) -> Unit = vm::toast
