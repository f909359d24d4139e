/*
 * Holds one process-wide foreground flag; @Volatile lets other threads see each write at once.
 */
package ai.braritix.app.sync

/** 应用是否在台前：MainActivity 在 resumed 期间置真，服务据此决定播读还是弹通知。 */
object AppVisibility {
    @Volatile
    var visible = false
}
