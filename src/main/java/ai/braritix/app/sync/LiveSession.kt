package ai.braritix.app.sync

/** 看板上的一行：一个活跃会话。 */
data class LiveSession(
    val sessionId: String,
    val title: String,
    val agentId: String,
    /** 团队共享的会话。 */
    val agentLinked: Boolean,
    val status: String,
    /** 最新一条回复，没有时为空串。 */
    val lastText: String,
    val updatedAt: Long,
)
