/*
 * When the effect is disposed, calls remove with its key on the given ChromeHits.
 */
package cn.dravebex.rs.ui

import androidx.compose.runtime.DisposableEffectResult
import cn.dravebex.rs.cast.ChromeHits

internal class ChromeHitDisposable(private val hits: ChromeHits, private val key: String) :
    DisposableEffectResult {
    override fun dispose() { hits.remove(key) }
}
