package cn.dravebex.rs.ui

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dravebex.rs.api.RsApi
import cn.dravebex.rs.model.Ticket
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

@Composable
private fun CardsScreen_lambda_26_0(
    isTab: Boolean,
    onMyCards: () -> Unit,
    onBuyCard: () -> Unit,
    cardList: List<JSONObject>,
    context: Context,
    onToast: (String) -> Unit,
    loading: MutableState<Boolean>,
    cards: MutableState<List<JSONObject>>,
    palette: RsPalette,
    scope: CoroutineScope,
    api: RsApi,
    ticket: Ticket,
    renewBusy: MutableState<Boolean>,
    renewCardState: MutableState<Boolean>,
    renewOpen: MutableState<Boolean>,
    renewResult: MutableState<Boolean>,
    checkoutBusy: MutableState<Boolean>,
) {
    // The copy-all action exists only when there are cards. An empty list passes a blank label and
    // a null callback.
    SubBar(isTab, "\u6211\u7684\u5151\u6362\u5361", onMyCards, "\u53bb\u8d2d\u5361", onBuyCard, if (cardList.isNotEmpty()) "\u590d\u5236\u5168\u90e8" else "", if (cardList.isNotEmpty()) { { CardsScreen_lambda_26_0_0_0(context, cardList, onToast) } } else null)
    Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The empty guide waits until loading has finished, so it does not flash while cards are
        // still being fetched. It reads the `cards` state rather than `cardList`.
        if (!CardsScreen_lambda_4(loading) && CardsScreen_lambda_1(cards).isEmpty()) {
            EmptyGuideBox(isTab, "\u6682\u65e0\u5151\u6362\u5361", "\u53bb\u8d2d\u4e70\u4e00\u5f20\u5427", "\u53bb\u8d2d\u5361", onBuyCard)
        }
        for (c in CardsScreen_lambda_1(cards)) {
            val cardNo = CardsScreen_cardNo(c)
            // The PascalCase key is tried first, then the camelCase key, and blank values fall
            // through to the default label.
            val proName = c.optString("ProName").ifBlank{ c.optString("proName") }.ifBlank{ "\u5151\u6362\u5361" }
            // If neither key is present, state is 0, which gets the brand color and no renew or
            // checkout actions.
            val state = c.optInt("State", c.optInt("state"))
            // SoftExpired may come as a boolean or as the string "true" in any letter case, under
            // either key spelling.
            val softExpired = (c.optBoolean("SoftExpired") || c.optBoolean("softExpired")) || c.optString("SoftExpired").equals("true",true)
            val statusText = CardsScreen_cardStatus(c, state, softExpired)
            val isActive = state == 1
            // Keeps the first 10 characters, e.g. "yyyy-MM-ddTHH:mm:ss" becomes "yyyy-MM-dd". A
            // blank result hides the expiry line.
            val expire = c.optString("ExpireTime").ifBlank{ c.optString("expireTime") }.take(10)
            Column(Modifier.fillMaxWidth().h5Card(palette).padding(16.dp), verticalArrangement = Arrangement.Top) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // An active card that is soft-expired takes the warning color.
                    val statusColor = if  (softExpired && state == 1) {
                        palette.warn
                    } else {
                        // State 2 is grey, 3 is danger, and anything else not caught above uses
                        // the brand color.
                        if  (state == 2) {
                            palette.textSecondary
                        } else {
                            if (state == 3) {
                                palette.danger 
                            }
                            else {
                                palette.brand
                            }
                        }
                    }
                    // A 999.dp corner radius makes a pill. The border uses 40% alpha of the status
                    // color and the fill 12%.
                    Text(statusText, modifier = Modifier.clip(RoundedCornerShape(999.dp)).border(1.dp, statusColor.copy(alpha = 0.4f), RoundedCornerShape(999.dp)).background(statusColor.copy(alpha = 0.12f)).padding(9.dp, 3.dp, 9.dp, 3.dp), color = Color.Unspecified, style = h5Text(11.sp, Fw.display, statusColor))
                    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        if (isActive) {
                            // Renew is disabled while `renewBusy` is set.
                            Text("\u7eed\u8d39", modifier = Modifier.clickable(enabled = !CardsScreen_lambda_7(renewBusy), onClick = {
                                CardsScreen_lambda_26_0_1_0_3_0_0_0_0(cardNo, scope, renewCardState, renewOpen, onToast, api, ticket, renewResult)
                            }).padding(4.dp, 4.dp, 4.dp, 4.dp), style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                        }
                        Text("\u590d\u5236", modifier = Modifier.clickable(onClick = {
                            copyPlain(context, cardNo)
                            onToast("\u5361\u53f7\u5df2\u590d\u5236")
                        }).padding(4.dp, 4.dp, 4.dp, 4.dp), style = h5Text(Fs.caption, FontWeight(650), palette.textSecondary))
                    }
                }
                // Groups digits in fours for display, e.g. "ABCDEFGHIJ" becomes "ABCD EFGH IJ".
                // Copying always uses the raw `cardNo` without spaces.
                val grouped = cardNo.chunked(4).joinToString(" ")
                Text("\u5361\u53f7", modifier = Modifier.padding(top = 12.dp), color = Color.Unspecified, style = h5Text(11.sp, FontWeight(650), palette.textSecondary))
                Text(grouped, modifier = Modifier.clickable(onClick = {
                    copyPlain(context, cardNo)
                    onToast("\u5361\u53f7\u5df2\u590d\u5236")
                }), color = Color.Unspecified, maxLines = 1, style = h5Text(12.sp, FontWeight(550), palette.textSecondary, 1.45f))
                Text(proName, modifier = Modifier.padding(top = 12.dp), color = Color.Unspecified, style = h5Text(Fs.body, Fw.semibold, palette.textPrimary))
                if (expire.isNotBlank()) {
                    Text("\u6709\u6548\u671f\u81f3 " + expire, modifier = Modifier.padding(top = 8.dp), color = Color.Unspecified, style = h5Text(Fs.caption, color = palette.textSecondary))
                }
                if (isActive) {
                    // Checkout is gated on the same `renewBusy` flag as renew, so neither can
                    // start while the other runs.
                    CheckoutGo("\u5f00\u65b0\u673a", isTab, Modifier.fillMaxWidth().padding(top = 14.dp), !CardsScreen_lambda_7(renewBusy), {
                        CardsScreen_lambda_26_0_1_0_3_2_0(scope, renewBusy, onToast, api, ticket, cardNo, checkoutBusy)
                    })
                }
            }
        }
    }
}
