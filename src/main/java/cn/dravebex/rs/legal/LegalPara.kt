package cn.dravebex.rs.legal

/** 合规文本段落：(text, strong)，strong=true 表示关键要点。 */
data class LegalPara(val text: String, val strong: Boolean = false)
