package ai.braritix.app.sync

/** 推来的一条回复：瞬时事件，播读或发通知后即丢。 */
data class ReplyMessage(
    val sessionId: String,
    val deviceId: String,
    val title: String,
    /** 团队共享的会话，通知里加前缀。 */
    val agentLinked: Boolean,
    val text: String,
    /** 一轮的最终回复。 */
    val final: Boolean,
    /** 服务端已截断。 */
    val truncated: Boolean,
    val receivedAt: Long,
)
