/*
 * Lists the cast toolbar's selectable tools; entry order fixes each constant's ordinal and the
 * order values() returns.
 */
package cn.dravebex.rs.ui

/**
 * 投屏工具栏的可选项，label 为显示名。
 */
enum class CastToolId(val label: String) {
    NavHome("主页"), NavTasks("多任务"), Paste("粘贴"), Reconnect("重连"),
    SwitchDevice("换机"), Leave("退出"), VolUp("音量+"), VolDown("音量-"),
    Control("控制中心"), Scan("扫码"), Reboot("重启"), Rotate("旋转"), LockOri("竖排锁"),
    UnlockOri("解竖排"), Renew("续费"), Machine("一键机况"), Anjian("按键升"),
    BallOff("关球"), Keyboard("键盘"), Apps("应用"),
}
