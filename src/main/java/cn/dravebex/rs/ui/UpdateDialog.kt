/*
 * Shows an update prompt built from an UpdateInfo plus download state that the caller owns and
 * passes in, so the composable keeps no state of its own beyond the notes scroll position. The
 * caller flips downloading, feeds progress and error, and reacts to onConfirm and onDismiss; each
 * recomposition redraws the title, notes, error line, progress bar and buttons from those values.
 * The same condition, not forced and not downloading, decides both whether the dialog can be
 * dismissed and whether the later button appears.
 */
package cn.dravebex.rs.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import cn.dravebex.rs.update.UpdateInfo

/**
 * progress is read as a fraction, so 0.5 shows 50%, and a value of zero or below stands for a
 * download that has not reported progress yet; a blank error hides the error line.
 */
@Composable
fun UpdateDialog(
    info: UpdateInfo,
    downloading: Boolean,
    progress: Float,
    error: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The callback checks the same condition as the properties below, so no dismissal request
    // reaches onDismiss while the update is forced or a download is running.
    Dialog(
        onDismissRequest = {
            if (!info.isForced && !downloading) onDismiss()
        },
        properties = DialogProperties(
            dismissOnBackPress = !info.isForced && !downloading,
            dismissOnClickOutside = !info.isForced && !downloading,
        ),
    ) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            shape = RoundedCornerShape(16.dp),
            color = Color(0xFF1E1A16),
            tonalElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(20.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The title text depends on isForced, giving forced updates a different heading
                // from optional ones.
                Text(
                    text = if (info.isForced) "需要更新客户端" else "发现新版本",
                    color = Color(0xFFE8D5B5),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                // Only latestVersion comes from info; the current version is fixed text inside
                // this string.
                Text(
                    text = "最新版本：V${info.latestVersion}（当前：V0.1.5）",
                    color = Color(0xFFA89F91),
                    fontSize = 13.sp,
                )
                // Blank or whitespace-only notes skip both the spacer and the box, so no empty
                // panel is drawn.
                if (info.notes.isNotBlank()) {
                    Spacer(Modifier.height(12.dp))
                    // heightIn caps the box at 160dp and verticalScroll lets longer notes scroll
                    // inside it instead of pushing the buttons down; padding sits before
                    // verticalScroll, so the 12dp inset stays fixed around the scrolling text.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 160.dp)
                            .background(Color(0xFF141210), RoundedCornerShape(8.dp))
                            .padding(12.dp)
                            .verticalScroll(rememberScrollState()),
                    ) {
                        Text(
                            text = info.notes,
                            color = Color(0xFFD4C8B8),
                            fontSize = 13.sp,
                            lineHeight = 18.sp,
                        )
                    }
                }
                if (error.isNotBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        text = error,
                        color = Color(0xFFE57373),
                        fontSize = 12.sp,
                    )
                }
                if (downloading) {
                    Spacer(Modifier.height(16.dp))
                    // The lambda turns zero or negative progress into 0f, which keeps the bar
                    // empty until the first report; values above zero pass through unchanged.
                    androidx.compose.material3.LinearProgressIndicator(
                        progress = { if (progress > 0f) progress else 0f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(6.dp),
                        color = Color(0xFFC5A059),
                        trackColor = Color(0xFF332B23),
                    )
                    Spacer(Modifier.height(6.dp))
                    // For example, progress 0.427 becomes 42.7, toInt truncates it to 42 and the
                    // label reads 42%; zero or negative progress shows the preparing text instead.
                    Text(
                        text = if (progress > 0f) "正在下载 ${(progress * 100).toInt()}%" else "准备下载…",
                        color = Color(0xFFA89F91),
                        fontSize = 12.sp,
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                    )
                }

                Spacer(Modifier.height(20.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // When the dialog cannot be dismissed, this button and its spacer are left out
                    // and the confirm button's weight lets it fill the whole row.
                    if (!info.isForced && !downloading) {
                        OutlinedButton(
                            onClick = onDismiss,
                            modifier = Modifier
                                .weight(1f)
                                .height(42.dp),
                            shape = RoundedCornerShape(8.dp),
                        ) { Text("以后再说", color = Color(0xFFD4C8B8), fontSize = 13.sp, fontWeight = FontWeight.Bold) }
                        Spacer(Modifier.width(12.dp))
                    }
                    // Confirm is disabled during a download and whenever url is blank, so a forced
                    // update with a blank url leaves no enabled button and no way to dismiss.
                    Button(
                        onClick = onConfirm,
                        modifier = Modifier
                            .weight(1f)
                            .height(42.dp),
                        enabled = !downloading && info.url.isNotBlank(),
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color(0xFFC5A059),
                            disabledContainerColor = Color(0xFF4A3E2C),
                        ),
                    ) {
                        // While downloading, the label changes to a downloading text to match the
                        // disabled state.
                        Text(
                            text = if (downloading) "正在下载…" else "立即更新",
                            color = Color(0xFF141210),
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}
