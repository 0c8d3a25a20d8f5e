/*
 * Three stream presets pairing a label with bps, fps and gop; only LOW drops below 30 fps.
 */
package cn.dravebex.rs.model

enum class StreamQuality(val label: String, val bps: Int, val fps: Int, val gop: Int) {
    /** 低帧率 + 低码率 */
    LOW("流畅", 1_000_000, 24, 100_000),
    MID("标清", 1_800_000, 30, 100_000),
    /** 画质优先 */
    HIGH("高清", 2_500_000, 30, 100_000),
}
