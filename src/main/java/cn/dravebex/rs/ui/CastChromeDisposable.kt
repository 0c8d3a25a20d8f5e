/*
 * A disposable effect result whose dispose does nothing, so no cleanup runs.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.DisposableEffectResult

internal class CastChromeDisposable : DisposableEffectResult { override fun dispose() {} }
