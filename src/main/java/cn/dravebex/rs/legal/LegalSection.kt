package cn.dravebex.rs.legal

/** 二级正文分节块：(title, paras)，title 可为空。 */
data class LegalSection(val title: String? = null, val paras: List<LegalPara>)
