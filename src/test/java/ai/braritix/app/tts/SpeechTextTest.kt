/*
 * Checks SpeechText.prepare. The title and the trimmed text are joined with "。" and an empty title
 * is left out. maxChars 0 means no limit. The note is appended when the text is cut at maxChars or
 * is flagged as truncated by the server.
 */
package ai.braritix.app.tts

import org.junit.Assert.assertEquals
import org.junit.Test

class SpeechTextTest {

    private val note = "……后面还有内容，未读完。"

    @Test
    fun titleFirstThenTextCutWithANote() {
        assertEquals("构建。全部通过", SpeechText.prepare("构建", " 全部通过 ", readTitle = true, maxChars = 0, truncated = false))
        assertEquals("全部通过", SpeechText.prepare("构建", "全部通过", readTitle = false, maxChars = 4, truncated = false))
        // Cut at maxChars, or cut already by the server: either way the listener is told.
        assertEquals("全部$note", SpeechText.prepare("构建", "全部通过", readTitle = false, maxChars = 2, truncated = false))
        assertEquals("全部通过$note", SpeechText.prepare("", "全部通过", readTitle = true, maxChars = 0, truncated = true))
    }
}
