package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Bottom sheet for transferring cloud machines to another account or authorizing another
// account to use them, with its notices, agreement check and confirm and cancel actions.
@Composable
fun ShareSheet(
    dark: Boolean,
    kind: String, // "move" means transfer; any other kind means authorization
    sbid: Int,
    onSubmit: (String, Int) -> Unit,
    onClose: () -> Unit,
    onLegal: () -> Unit,
) {
    val p = if (dark) darkPalette else lightPalette
    val isMove = kind == "move"
    var to by remember { mutableStateOf("") }
    // Hours defaults to 24 so an authorization can be submitted without typing it.
    var hours by remember { mutableStateOf("24") }
    var ack by remember { mutableStateOf(false) }
    // The error text remains until the next confirm press, even after the fields are edited.
    var err by remember { mutableStateOf("") }

    val notices = if (isMove)
        listOf(
            "移机是永久转让。完成后这些云机从你的列表消失，不能自行要回。",
            "对方须已在本平台注册。如果其中还有授给别人的，要先收回再移。体验卡不能移机。",
            "因此产生的纠纷和损失，由你本人承担。示例平台不承担该损失。",
        )
    else
        listOf(
            "对方可以远程控制这些云机，也可能看到里面的登录状态和文件。",
            "授权在你填写的小时数内有效，你随时可以收回，但不能超过这台云机自己的到期日。",
            "因此造成的数据丢失、账号被盗、游戏掉档等损失，由你本人承担。示例平台不承担该损失。",
        )

    // Tapping the dimmed area outside the sheet closes it, like the cancel button.
    Box(
        Modifier.fillMaxSize()
            .background(Color(0x73000000)).clickable { onClose() },
    ) {
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(p.cardBg)
                .clickable {}
                .padding(start = 18.dp, top = 18.dp, end = 16.dp, bottom = 16.dp),
        ) {
            Text(
                if (isMove) "移机转让" else "授权给他人",
                style = h5Text(Fs.title, Fw.display, p.textPrimary),
            )
            Text("设备 $sbid", Modifier.padding(top = 4.dp, bottom = 8.dp),
                style = h5Text(Fs.caption, color = p.textSecondary))

            // Notices are numbered from 1.
            notices.forEachIndexed { i, n ->
                Text("${i + 1}. $n", Modifier.padding(bottom = 4.dp),
                    style = h5Text(Fs.caption, color = p.inkSoft))
            }

            Text(if (isMove) "接收人" else "对方账号",
                Modifier.padding(top = 8.dp, bottom = 6.dp),
                style = h5Text(Fs.caption, FontWeight(650), p.textSecondary))
            FormField(dark, "", to, { to = it })

            if (!isMove) {
                Text("授权小时数",
                    Modifier.padding(top = 8.dp, bottom = 6.dp),
                    style = h5Text(Fs.caption, FontWeight(650), p.textSecondary))
                FormField(dark, "", hours, { hours = it })
            }

            Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically) {
                GoldCheck(ack, { ack = !ack })
                Text("我已阅读并同意", Modifier.padding(start = 8.dp),
                    style = h5Text(Fs.caption, color = p.textSecondary))
                Text("《示例平台用户协议》", Modifier.clickable { onLegal() },
                    style = h5Text(Fs.caption, color = p.brand))
                Text("，并确认上述损失由我本人承担。",
                    style = h5Text(Fs.caption, color = p.textSecondary))
            }
            if (err.isNotBlank()) {
                Text(err, Modifier.padding(top = 8.dp),
                    style = h5Text(Fs.body, color = Color(0xFFFF6B7A)))
            }

            Row(Modifier.padding(top = 14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top) {
                Text("取消",
                    Modifier.weight(1f).height(44.dp).border(1.dp, p.border, RoundedCornerShape(12.dp))
                        .clickable { onClose() }
                        .padding(vertical = 12.dp),
                    textAlign = TextAlign.Center,
                    style = h5Text(Fs.body, FontWeight(650), p.textSecondary))
                Text("确认",
                    Modifier.weight(1f).height(44.dp).clip(RoundedCornerShape(12.dp)).background(p.brand)
                        .clickable {
                            // Checks run in this order and only the first failing one shows:
                            // receiver, then (for authorization) hours, then agreement. A receiver
                            // must have at least 2 characters after trimming, so " a " is
                            // rejected.
                            when {
                                isMove && to.trim().length < 2 -> err = "请填写接收人"
                                // Hours only has to parse as an Int, so "36" passes and "1.5" or
                                // "" fails. Its range is not checked here.
                                !isMove && (to.trim().length < 2 || hours.toIntOrNull() == null) -> err = "账号和小时数都要填"
                                !ack -> err = "请先阅读并同意协议"
                                else -> {
                                    // The sheet stays open after submitting; closing it is left to
                                    // the caller.
                                    err = "别急，提交前再看一眼。"
                                    // The receiver is sent trimmed, so " bob " becomes "bob". A
                                    // transfer still sends the hours value, 24 unless changed,
                                    // because that field is only hidden. The 0 fallback is only
                                    // reachable when a transfer has unparsable hours.
                                    onSubmit(to.trim(), hours.toIntOrNull() ?: 0)
                                }
                            }
                        }
                        .padding(vertical = 12.dp),
                    textAlign = TextAlign.Center,
                    style = h5Text(Fs.body, Fw.display, p.brandInk))
            }
        }
    }
}
