package cn.dravebex.rs.ui

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import cn.dravebex.rs.model.UserFlags
import kotlinx.coroutines.CoroutineScope

/**
 * Bundles every value the account screen needs so it can be passed wherever a composable lambda is
 * expected.
 */
internal class AccountScreenContent(
    private val oldSms: Boolean,
    private val title: String,
    private val onBack: () -> Unit,
    private val oldSmsState: MutableState<Boolean>,
    private val palette: RsPalette,
    private val onDone: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val flags: UserFlags,
    private val scope: CoroutineScope,
    private val api: RsApi,
    private val ticket: Ticket,
    private val onToast: (String) -> Unit,
    private val newTel: MutableState<String>,
    private val newUuid: MutableState<String>,
    private val newCode: MutableState<String>,
    private val oldUuid: MutableState<String>,
    private val oldCode: MutableState<String>,
    private val phoneOldPass: MutableState<String>,
    private val newStub: MutableState<String>,
    private val oldStub: MutableState<String>,
    private val countdown: MutableState<String>,
    private val codeSent: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val hint: MutableState<String>,
    private val flag: MutableState<Boolean>,
    private val extra: MutableState<String>,
    private val status: MutableState<String>,
) : (Composer, Int) -> Unit {
    /**
     * The composer and the changed bitmask are passed through untouched so Compose's skipping and
     * recomposition stay correct.
     */
    override fun invoke(composer: Composer, changed: Int) {
        // Arguments are positional, and many share the type MutableState<String>. Their order must
        // match accountScreenBody's parameters, since a swap still compiles.
        accountScreenBody(
            oldSms,
            title,
            onBack,
            oldSmsState,
            palette,
            onDone,
            loading,
            flags,
            scope,
            api,
            ticket,
            onToast,
            newTel,
            newUuid,
            newCode,
            oldUuid,
            oldCode,
            phoneOldPass,
            newStub,
            oldStub,
            countdown,
            codeSent,
            error,
            busy,
            hint,
            flag,
            extra,
            status,
            composer,
            changed,
        )
    }
}
