/*
 * Immutable view of connection, login and sessions, with running and waiting counts derived from
 * session status.
 */
package ai.braritix.app.sync

/** 某一刻的状态全集。UI 用来画，服务用来发通知。 */
data class SyncSnapshot(
    val connected: Boolean,
    /** 登录失效。 */
    val needsLogin: Boolean,
    val sessions: List<LiveSession>,
) {
    /** 在跑的 = 不在等输入的。 */
    val running: Int get() = sessions.count { it.status != "waiting_user" }

    val waiting: Int get() = sessions.count { it.status == "waiting_user" }
}
