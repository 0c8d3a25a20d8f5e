/*
 * Shared Compose pieces for sub-pages: a top bar, a page container, card-style rows and buttons,
 * an empty-state card, a text field and a section label. Each takes a dark flag and picks
 * darkPalette or lightPalette itself, so callers never pass colours. Sizes, weights and text
 * styles come from Fs, Fw and h5Text, and card backgrounds from h5Card. None of them keeps state:
 * text values come in from the caller, and user actions go out only through the callbacks passed
 * in.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cn.dravebex.rs.R

/** 子页顶栏：返回圆钮 + 居中标题 + 右侧文字 */
@Composable
fun SubBar(
    dark: Boolean,
    title: String,
    onBack: () -> Unit,
    trailing: String = "",
    onTrailing: (() -> Unit)? = null,
    extra: String = "",
    onExtra: (() -> Unit)? = null,
) {
    // The palette is chosen on every recomposition, so changing dark switches all colours in the
    // bar at once.
    val c: RsPalette = if (dark) darkPalette else lightPalette
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clip comes before background, border and clickable, so the fill and the press ripple
        // both stay inside the 12dp rounded corners.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(c.cardBg)
                .border(1.dp, c.border, RoundedCornerShape(12.dp))
                .clickable(onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Text("‹", style = h5Text(fontSize = 26.sp, color = c.textPrimary, lineHeight = 1f))
        }
        // weight(1f) gives the title all width left between the back button and the right-hand
        // group, so the title is only visually centred when that group is also about 40dp wide.
        Text(
            title,
            style = h5Text(Fs.title, fontWeight = Fw.display, color = c.textPrimary, lineHeight = 1.25f),
            modifier = Modifier.weight(1f),
            textAlign = TextAlign.Center,
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The extra action appears only when it has both a callback and non-blank text. A
            // callback with blank text shows nothing.
            if (onExtra != null && extra.isNotBlank()) {
                Text(
                    extra,
                    style = h5Text(Fs.body, fontWeight = FontWeight(650), color = c.brand),
                    modifier = Modifier
                        .clickable(onClick = onExtra)
                        .padding(8.dp),
                )
            }
            // Unlike extra, trailing is shown whenever onTrailing is set, even if its text is
            // empty. In that case only a 16dp clickable padding area remains.
            if (onTrailing != null) {
                Text(
                    trailing,
                    style = h5Text(
                        Fs.body,
                        fontWeight = FontWeight(650),
                        color = c.brand,
                    ),
                    modifier = Modifier
                        .clickable(onClick = onTrailing)
                        .padding(8.dp),
                )
            } else if (onExtra == null) {
                // With no right-hand action at all, this 40dp spacer mirrors the back button so
                // the title stays centred. If onExtra is set but extra is blank, neither the
                // spacer nor the text appears.
                Spacer(Modifier.width(40.dp))
            }
        }
    }
}

/** 子页通用容器：pageBg 背景 + imePadding */
@Composable
fun PageScaffold(dark: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val c = if (dark) darkPalette else lightPalette
    // The caller's modifier is applied first. Because background comes before imePadding, the page
    // colour fills the area behind the keyboard while the content is laid out above it.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(c.pageBg)
            .imePadding(),
    ) {
        content()
    }
}

/** 菜单项行（hero 风格） */
@Composable
fun MenuRow(dark: Boolean, title: String, desc: String, onClick: () -> Unit) {
    val c = if (dark) darkPalette else lightPalette
    // clickable sits after h5Card and before padding, so the whole card, including its 14dp
    // padding, reacts to touch.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .h5Card(c)
            .clickable(onClick = onClick)
            .padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column pushes the chevron to the right edge. Long text then wraps inside
        // the column instead of pushing the chevron out.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = h5Text(Fs.bodyStrong, Fw.semibold, c.textPrimary))
            Text(desc, style = h5Text(Fs.caption, color = c.textSecondary), modifier = Modifier.padding(top = 2.dp))
        }
        Text("›", style = h5Text(18.sp, color = c.textSecondary))
    }
}

/** 卡片按钮（标题 + 描述） */
@Composable
fun HeroBtn(dark: Boolean, title: String, desc: String, primary: Boolean, onClick: () -> Unit) {
    val c = if (dark) darkPalette else lightPalette
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .h5Card(c)
            .clickable(onClick = onClick)
            .padding(16.dp),
    ) {
        // primary changes only the title weight, display instead of semibold. The colours and
        // layout stay the same.
        Text(
            title,
            style = h5Text(
                Fs.bodyStrong,
                if (primary) Fw.display else Fw.semibold,
                c.textPrimary,
            ),
        )
        Text(desc, style = h5Text(Fs.body, color = c.textSecondary), modifier = Modifier.padding(top = 4.dp))
    }
}

/** 空态引导卡片 */
@Composable
fun EmptyGuideBox(dark: Boolean, title: String, hint: String, action: String, onAction: () -> Unit) {
    val c = if (dark) darkPalette else lightPalette
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .h5Card(c)
            .padding(horizontal = 20.dp, vertical = 36.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // 深浅色各用一张插图
        androidx.compose.foundation.Image(
            painter = androidx.compose.ui.res.painterResource(
                if (dark) R.drawable.empty_guide_night else R.drawable.empty_guide_day,
            ),
            contentDescription = null,
            modifier = Modifier
                .size(168.dp, 112.dp)
                .clip(RoundedCornerShape(14.dp))
                .border(
                    1.dp,
                    c.brand.copy(alpha = if (dark) 0.22f else 0.35f),
                    RoundedCornerShape(14.dp),
                ),
            contentScale = ContentScale.Crop,
        )
        // The top padding separates the title from the 168×112dp illustration above it.
        Text(title, style = h5Text(Fs.bodyStrong, Fw.semibold, c.textPrimary), modifier = Modifier.padding(top = 14.dp))
        Text(
            hint,
            style = h5Text(Fs.body, color = c.textSecondary),
            modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
            textAlign = TextAlign.Center,
        )
        // widthIn keeps the action button at least 160dp wide, and the trailing lambda just
        // forwards the click to onAction.
        CheckoutGo(action, dark, modifier = Modifier
            .widthIn(min = 160.dp)
            .padding(horizontal = 12.dp)) { onAction() }
    }
}

/** 紧凑输入框，12dp 圆角 + brand 光标 */
@Composable
fun FormField(dark: Boolean, hint: String, value: String, onChange: (String) -> Unit, secret: Boolean = false) {
    val c = if (dark) darkPalette else lightPalette
    // The fixed 46dp height works with singleLine. The text is centred vertically through
    // CenterStart, not through the field's own padding.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(c.pageBg)
            .border(1.5.dp, c.border, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.CenterStart,
    ) {
        BasicTextField(
            value = value,
            onValueChange = onChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = h5Text(Fs.bodyStrong, color = c.textPrimary),
            singleLine = true,
            visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(c.brand),
            decorationBox = { inner ->
                Box(contentAlignment = Alignment.TopStart) {
                    // The hint is drawn beneath the inner field at the same start position and
                    // disappears as soon as value has one character. Being a separate Text, it is
                    // never masked in password mode.
                    if (value.isEmpty()) Text(hint, style = h5Text(Fs.bodyStrong, color = c.textSecondary))
                    inner()
                }
            },
        )
    }
}

/** 区标题小字 */
@Composable
fun Kicker(dark: Boolean, text: String) {
    val c = if (dark) darkPalette else lightPalette
    // The 14dp bottom padding spaces the label from the content that follows, so callers need no
    // extra spacer.
    Text(text, style = h5Text(Fs.body, color = c.textSecondary), modifier = Modifier.padding(bottom = 14.dp))
}
