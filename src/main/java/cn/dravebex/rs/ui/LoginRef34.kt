/*
 * Binds vm.login into a callback taking a Role, three Strings and two Booleans.
 */
package cn.dravebex.rs.ui

import cn.dravebex.rs.model.Role
import cn.dravebex.rs.session.SessionViewModel

private fun loginRef34(vm: SessionViewModel): (Role, String, String, String, Boolean, Boolean) -> Unit = vm::login
