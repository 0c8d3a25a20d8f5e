package cn.dravebex.rs.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * No-op cleanup: this effect has nothing to release when it leaves composition.
 */
private class CastChromeDisposable : DisposableEffectResult { override fun dispose() {} }
