/*
 * Holds the ws value and the media token that go together for a stream.
 */
package cn.dravebex.rs.model

data class StreamOpen(
    val ws: String,
    val mediaToken: String,
)
