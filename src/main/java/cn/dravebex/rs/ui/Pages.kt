package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.dravebex.rs.legal.PRIVACY
import cn.dravebex.rs.legal.TERMS
import cn.dravebex.rs.model.SubPage
import cn.dravebex.rs.model.UserFlags

// ============ 登录协议 / 隐私保护 ============

@Composable
fun LegalScreen(privacy: Boolean, dark: Boolean, onBack: () -> Unit) {
    val p = if (dark) DarkPalette else LightPalette
    val title = if (privacy) "示例应用隐私保护政策" else "示例应用用户服务协议"
    val sections = if (privacy) PRIVACY else TERMS

    PageScaffold(dark) {
        // 顶栏：返回 + 标题
        Row(
            Modifier
                .fillMaxWidth()
                .background(p.tabBg)
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Clickable wraps the padding, so the 6dp side padding also responds to taps.
            Text(
                "返回",
                modifier = Modifier
                    .clickable { onBack() }
                    .padding(horizontal = 6.dp, vertical = 0.dp),
                style = h5Text(14.sp, color = p.brand),
            )
            Text(
                title,
                modifier = Modifier.padding(start = 10.dp),
                style = h5Text(16.sp, FontWeight(650), p.textPrimary),
            )
        }
        // Scroll comes before padding, so the 16dp inset scrolls with the text. The top bar sits
        // outside this column and stays fixed.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                "示例公司 · 示例应用 · 2026年10月",
                style = h5Text(Fs.caption, color = p.textSecondary),
            )
            // Sections are drawn in list order. An empty list leaves only the two caption lines.
            for (s in sections) {
                // Null or blank titles draw no heading, so a section can run on under the previous
                // heading with no 12dp gap.
                s.title?.takeIf { it.isNotBlank() }?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = 12.dp),
                        style = h5Text(Fs.bodyStrong, Fw.semibold, p.textPrimary),
                    )
                }
                for (para in s.paras) {
                    // The strong flag changes only the weight; size and colour match the other
                    // paragraphs.
                    Text(
                        para.text,
                        modifier = Modifier.padding(vertical = 4.dp),
                        style = h5Text(
                            Fs.body,
                            if (para.strong) Fw.semibold else Fw.regular,
                            p.inkSoft,
                        ),
                    )
                }
            }
            Text(
                "示例公司",
                modifier = Modifier.padding(top = 16.dp),
                style = h5Text(Fs.caption, color = p.textSecondary),
            )
        }
    }
}

// ============ 业务 ============

@Composable
fun BizScreen(dark: Boolean, flags: UserFlags, onBack: () -> Unit, onOpen: (SubPage) -> Unit) {
    val p = if (dark) DarkPalette else LightPalette
    PageScaffold(dark) {
        BizScreenContent(dark, onBack, flags, onOpen)
    }
}
