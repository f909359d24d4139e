/*
 * Builds the text to speak: an optional title, then the trimmed body cut to maxChars, then a
 * closing notice when it was cut or already truncated.
 */
package ai.braritix.app.tts

/** 把一条回复整理成要读的文字。 */
object SpeechText {

    /**
     * 先读标题（readTitle 时），再读正文；maxChars > 0 时截到这么多字。截了或服务端已截断时，末尾补一句说明。
     */
    fun prepare(title: String, text: String, readTitle: Boolean, maxChars: Int, truncated: Boolean): String {
        val body = text.trim()
        // For example, maxChars 300 and a 450-character body give 300 characters plus the notice;
        // maxChars 0 never cuts.
        val cut = maxChars > 0 && body.length > maxChars
        return buildString {
            if (readTitle && title.isNotBlank()) append(title.trim()).append("。")
            append(if (cut) body.take(maxChars) else body)
            if (cut || truncated) append("……后面还有内容，未读完。")
        }
    }
}
