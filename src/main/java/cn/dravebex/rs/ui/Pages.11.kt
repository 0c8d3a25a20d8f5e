package cn.dravebex.rs.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
fun VipScreen(dark: Boolean, back: () -> Unit) {
    val p = rsPalette()
    // These values survive recomposition only and reset when the screen leaves composition.
    var code by remember { mutableStateOf("") }
    var commission by remember { mutableStateOf("") }
    var info by remember { mutableStateOf<JSONObject?>(null) }

    Surface {
        SubBar(dark, "我的报表", back)

        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Kicker(dark, "个人邀请积分。代理对账请走「我的 → 渠道」。")
            // The invite line hides while code is blank, but a blank commission alone still shows,
            // as a dash.
            if (code.isNotBlank()) {
                Text(
                    "邀请码 $code · ${commission.ifBlank { "—" }}",
                    style = h5Text(Fs.body, color = p.textPrimary)
                )
            }
            // Both KPI rows appear only once info is set; opt hands Kpi null for a missing key
            // instead of throwing as get would.
            info?.let { o ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Equal weights give each row two same-width halves, forming a 2×2 grid.
                    Kpi(p, o.opt("direct_referral_count"), "直邀", Modifier.weight(1f))
                    Kpi(p, o.opt("total_points"), "积分", Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    Kpi(p, o.opt("commission_amount"), "佣金", Modifier.weight(1f))
                    Kpi(p, o.opt("tier_percent"), "档位", Modifier.weight(1f))
                }
            }
        }
    }
}
