package cn.dravebex.rs.ui

/** 4 种登录模式 */
enum class AuthMode { PASS, SMS, REGISTER, FORGET }
