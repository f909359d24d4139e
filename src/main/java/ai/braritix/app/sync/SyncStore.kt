/*
 * Process-wide holder of the latest SyncSnapshot plus two listener lists. publish stores the
 * snapshot, then calls the state listeners; publishMessage only fans replies out and keeps
 * nothing.
 */
package ai.braritix.app.sync

import java.util.concurrent.CopyOnWriteArrayList

/**
 * 进程内的状态发布点：客户端写，服务/页面读。只保留最新值。
 */
object SyncStore {

    /**
     * Volatile, so readers on any thread see the latest publish; only publish sets it.
     */
    @Volatile
    var snapshot: SyncSnapshot = SyncSnapshot(connected = false, needsLogin = false, sessions = emptyList())
        private set

    /**
     * Copy-on-write lets listeners be added or removed while another thread iterates during
     * publish.
     */
    private val listeners = CopyOnWriteArrayList<(SyncSnapshot) -> Unit>()

    fun publish(next: SyncSnapshot) {
        snapshot = next
        listeners.forEach { it(next) }
    }

    /** 监听者**在发布它的那个线程**被调用——自己转主线程。 */
    fun addListener(listener: (SyncSnapshot) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (SyncSnapshot) -> Unit) {
        listeners.remove(listener)
    }

    // ── 回复消息：瞬时事件，不进 snapshot ────────────────────────────
    private val messageListeners = CopyOnWriteArrayList<(ReplyMessage) -> Unit>()

    /** 在发布它的那个线程被调用 —— 监听者自己转主线程（播读 / 发通知）。 */
    fun publishMessage(message: ReplyMessage) {
        messageListeners.forEach { it(message) }
    }

    fun addMessageListener(listener: (ReplyMessage) -> Unit) {
        messageListeners.add(listener)
    }

    fun removeMessageListener(listener: (ReplyMessage) -> Unit) {
        messageListeners.remove(listener)
    }
}
