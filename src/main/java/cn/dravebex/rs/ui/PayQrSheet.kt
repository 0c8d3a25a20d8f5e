/*
 * Shows a centred payment card on a dimmed full-screen backdrop, with a QR built from
 * pending.payUrl, while a coroutine tied to the order id asks the server whether the order has
 * been paid. The status line is the only local state. It changes only when polling gives up, and
 * closing the sheet is left to the caller through onClose.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.PayOutcome
import cn.dravebex.rs.model.Ticket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 微信/支付宝扫码支付弹层；每 2 秒轮询订单是否到账，到账后提示并回调 onPaid。 */
@Composable
fun PayQrSheet(
    dark: Boolean,
    pending: PayOutcome.NeedQr,
    ticket: Ticket,
    api: RsApi,
    onPaid: () -> Unit,
    onClose: () -> Unit,
    onToast: (String) -> Unit,
) {
    val palette = if (dark) darkPalette else lightPalette
    var status by remember { mutableStateOf("打开微信或支付宝扫码") }
    // Keyed on orderId, so a new order restarts the loop and leaving composition cancels it; 90
    // checks spaced 2000 ms apart stop after roughly 180 seconds.
    LaunchedEffect(pending.orderId) {
        var ticks = 0
        while (ticks < 90) {
            delay(2000)
            // The request runs on the IO dispatcher, and any exception counts as not arrived, so a
            // failed call just waits for the next tick instead of ending the loop.
            val arrived = withContext(Dispatchers.IO) {
                runCatching { api.orderArrived(ticket, pending.orderId) }.getOrDefault(false)
            }
            if (arrived) {
                onToast("支付成功")
                onPaid()
                // Returning here skips the status update below, so the give-up text appears only
                // after all 90 checks come back false.
                return@LaunchedEffect
            }
            ticks++
        }
        status = "仍未到账，可稍后在订单里查看"
    }
    // Tapping anywhere on the dimmed backdrop closes the sheet.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0x73000000))
            .clickable(onClick = onClose),
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth(0.86f)
                .clip(RoundedCornerShape(16.dp))
                .background(palette.cardBg)
                .clickable(onClick = {})
                .padding(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The wepay flag alone picks which of the two titles is shown.
            Text(
                if (pending.wepay) "微信扫码支付" else "支付宝扫码支付",
                style = h5Text(Fs.title, Fw.display, palette.textPrimary),
            )
            Text(
                status,
                modifier = Modifier.padding(top = 8.dp, bottom = 14.dp),
                textAlign = TextAlign.Center,
                style = h5Text(Fs.caption, color = palette.textSecondary),
            )
            InviteQr(pending.payUrl, box = 220.dp)
            Text(
                "请用对应 App 扫码，不要用系统浏览器打开链接",
                modifier = Modifier.padding(top = 12.dp),
                textAlign = TextAlign.Center,
                style = h5Text(Fs.mini, color = palette.textSecondary),
            )
            Text(
                "取消",
                modifier = Modifier.padding(top = 16.dp).clickable(onClick = onClose),
                style = h5Text(Fs.body, color = palette.brand),
            )
        }
    }
}
