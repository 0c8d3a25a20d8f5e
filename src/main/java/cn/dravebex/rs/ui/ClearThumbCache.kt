/*
 * Only when currentTicket is null, this sets csOpen to false, clears the API thumbnail cache and
 * bumps the epoch.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.session.SessionViewModel

private fun clearThumbCache(currentTicket: Ticket?, vm: SessionViewModel, csOpen: MutableState<Boolean>, thumbEpoch: MutableIntState) {
        if (currentTicket == null) {
            csOpen.value = false
            vm.api.clearThumbCache()
            // Raising the epoch, say from 3 to 4, lets readers of this state recompose.
            thumbEpoch.intValue = thumbEpoch.intValue + 1
        }
    }
