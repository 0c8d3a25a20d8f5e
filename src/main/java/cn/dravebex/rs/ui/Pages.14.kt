package cn.dravebex.rs.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.model.UserFlags
import kotlinx.coroutines.launch

private fun accountAction1(
    scope: kotlinx.coroutines.CoroutineScope,
    function: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    state: MutableState<String>,
    state1: MutableState<String>,
) {
    // launch returns at once and the task runs in scope, so the call does not wait for the
    // request. Cancelling scope stops the task.
    scope.launch {
        accountTask1(function, api, ticket, state, state1)
    }
}

private fun accountAction2(
    scope: kotlinx.coroutines.CoroutineScope,
    function: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    flags: UserFlags,
    state: MutableState<String>,
    state1: MutableState<String>,
) {
    scope.launch {
        accountTask2(function, api, ticket, flags, state, state1)
    }
}

// Validates the new password and its confirmation before launching the change.
private fun accountAction3(
    function: (String) -> Unit,
    scope: kotlinx.coroutines.CoroutineScope,
    state: MutableState<String>,
    state1: MutableState<String>,
    function1: () -> Unit,
    api: RsApi,
    ticket: Ticket,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<String>,
) {
    // The length rule is checked before the match, so a new password under 4 characters reports
    // the length message even when the confirmation also differs. Neither failure launches any
    // work.
    if (accountNewPassword(state).length < 4) {
        function("新密码至少 4 位")
    } else if (accountNewPassword(state) != accountConfirmPassword(state1)) {
        function("两次新密码不一致")
    } else {
        scope.launch {
            // Argument order differs from this function's own parameters: state2 comes before the
            // new-password state, so the positions must match accountTask3's signature.
            accountTask3(function, function1, api, ticket, state2, state, state3, state4, state5)
        }
    }
}

private fun accountAction4(
    scope: kotlinx.coroutines.CoroutineScope,
    function: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<String>,
) {
    scope.launch {
        accountTask4(function, api, ticket, state, state1, state2)
    }
}

private fun accountAction5(
    scope: kotlinx.coroutines.CoroutineScope,
    function: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    flags: UserFlags,
    state: MutableState<String>,
    state1: MutableState<String>,
) {
    scope.launch {
        accountTask5(function, api, ticket, flags, state, state1)
    }
}

private fun accountAction6(
    scope: kotlinx.coroutines.CoroutineScope,
    function: (String) -> Unit,
    api: RsApi,
    ticket: Ticket,
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<String>,
    state3: MutableState<String>,
    state4: MutableState<String>,
    state5: MutableState<String>,
    state6: MutableState<String>,
    state7: MutableState<String>,
) {
    scope.launch {
        accountTask6(function, api, ticket, state, state1, state2, state3, state4, state5, state6, state7)
    }
}

// ─── account screen ──────

@Composable
private fun AccEntry(palette: RsPalette, title: String, onClick: () -> Unit) {
    // clickable sits after h5Card and before padding, so the whole 52dp card, padding included,
    // takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .h5Card(palette)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) makes the title take the free width, which pushes the chevron to the right
        // edge.
        Text(title, modifier = Modifier.weight(1f), style = h5Text(fontSize = Fs.bodyStrong, fontWeight = Fw.semibold, color = palette.textPrimary))
        Text("›", style = h5Text(fontSize = 16.sp, color = palette.textSecondary))
    }
}
