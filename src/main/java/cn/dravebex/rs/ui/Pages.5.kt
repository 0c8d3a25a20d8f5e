package cn.dravebex.rs.ui

import cn.dravebex.rs.model.DeviceItem
import org.json.JSONObject

// State accessors for the cards screen and helpers that pick a card's number and status text.

private fun getCardList(state: androidx.compose.runtime.MutableState<List<JSONObject>>) = state.value

private fun getFlag4(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
private fun setFlag5(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getFlag7(state: androidx.compose.runtime.MutableState<Boolean>) = state.value
private fun setFlag8(state: androidx.compose.runtime.MutableState<Boolean>, value: Boolean) { state.value = value }

private fun getCount10(state: androidx.compose.runtime.MutableState<Int>) = state.value
private fun setCount11(state: androidx.compose.runtime.MutableState<Int>, value: Int) { state.value = value }

private fun getText13(state: androidx.compose.runtime.MutableState<String>) = state.value
private fun getText16(state: androidx.compose.runtime.MutableState<String>) = state.value

private fun getDevices19(state: androidx.compose.runtime.MutableState<List<DeviceItem>>) = state.value

// 卡号兼容多种字段命名，取第一个非空且不为 "null" 的值
private fun cardNo(o: JSONObject): String {
    // Keys are tried in this order and the first usable one wins; if none is usable the result is
    // empty.
    for (k in listOf("CardNo", "cardNo", "code", "cards", "id")) {
        val v = o.optString(k)
        // An explicit JSON null reads back as the text "null", so it is skipped like a blank
        // value.
        if (v.isNotBlank() && v != "null") return v
    }
    return ""
}

private fun cardStatus(o: JSONObject, status: Int, isUse: Boolean): String {
    val lab = o.optString("statusLabel").ifBlank { o.optString("stateText") }
        .ifBlank { o.optString("StateText") }
    // A used card with status 1 always shows the expired text, even when a label is present.
    if (lab.isNotBlank()) return when {
        isUse && status == 1 -> "建议期已过"
        else -> lab
    }
    return when {
        isUse && status == 1 -> "建议期已过"
        status == 1 -> "未使用"
        status == 2 -> "已使用"
        status == 3 -> "已作废"
        else -> "—"
    }
}
