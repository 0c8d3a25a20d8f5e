package cn.dravebex.rs.model

/** 主题偏好：跟随系统 / 浅色 / 暗黑 */
enum class ThemePref { SYSTEM, LIGHT, DARK }
