/*
 * Chooses which replies are spoken; TtsSettings stores it by name.
 */
package ai.braritix.app.tts

/** 朗读哪些回复。 */
enum class TtsScope {
    /** 只读一轮的最终回复。 */
    FINAL,
    ALL,
}
