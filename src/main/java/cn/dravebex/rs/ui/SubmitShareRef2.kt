/*
 * Binds vm.submitShare into a callback taking one String and one Int.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.session.SessionViewModel

private fun submitShareRef2(vm: SessionViewModel): (String, Int) -> Unit = vm::submitShare
