/*
 * Speaks reply text through one TextToSpeech engine, with priority rules and audio focus. Before
 * the engine's init callback, speak parks a single pending utterance, which the callback plays on
 * success. After that it plays at once unless something of higher priority is playing. say
 * requests focus once and gives each utterance a rising seq. The progress listener posts
 * completions to the main thread, where only the latest ID clears speaking and gives focus back.
 */
package ai.braritix.app.tts

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener

/**
 * 包一层系统 TextToSpeech：按优先级播读，播读期间拿音频焦点（暂停或压低其他媒体）。
 * 引擎就绪前要读的内容先存着，就绪后再读。只在主线程调用。
 */
class ReplySpeaker(context: Context) {

    /** 从低到高。新的一句只顶掉同级或更低的，遇到更高的就丢掉自己。 */
    enum class Priority { NORMAL, FINAL, EXPLICIT }

    private class Utterance(val text: String, val rate: Float, val priority: Priority)

    private val app = context.applicationContext
    private val main = Handler(Looper.getMainLooper())
    private val audio = app.getSystemService(AudioManager::class.java)
    private val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ASSISTANT)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()

    private var ready = false
    private var pending: Utterance? = null

    /** 正在读的那句的优先级；读完（或出错）清空。 */
    private var speaking: Priority? = null
    private var focus: AudioFocusRequest? = null
    /**
     * The latest utterance's ID is reply-<seq>, and finished compares against it.
     */
    private var seq = 0

    /**
     * If init fails, ready stays false and the parked utterance is dropped. Later speak calls keep
     * parking, each replacing the last.
     */
    private val tts: TextToSpeech = TextToSpeech(app) { status ->
        ready = status == TextToSpeech.SUCCESS
        val next = pending
        pending = null
        if (ready && next != null) say(next)
    }

    init {
        tts.setAudioAttributes(attributes)
        tts.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
            override fun onStart(utteranceId: String) {}

            override fun onDone(utteranceId: String) {
                // Progress callbacks arrive on the engine's thread; posting moves the state change
                // onto the main thread, where every other method runs.
                main.post { finished(utteranceId) }
            }

            @Deprecated("Deprecated in Java")
            override fun onError(utteranceId: String) {
                main.post { finished(utteranceId) }
            }
        })
    }

    fun speak(text: String, rate: Float, priority: Priority) {
        // For example, while FINAL plays a NORMAL reply is dropped, but another FINAL or an
        // EXPLICIT one replaces it. Before the engine is ready, the parked utterance's priority is
        // compared instead.
        val busy = if (ready) speaking else pending?.priority
        if (busy != null && busy > priority) return
        val utterance = Utterance(text, rate, priority)
        if (ready) say(utterance) else pending = utterance
    }

    fun shutdown() {
        pending = null
        speaking = null
        tts.stop()
        tts.shutdown()
        releaseFocus()
    }

    private fun say(u: Utterance) {
        speaking = u.priority
        if (focus == null) {
            // pauseMedia is read only when focus is requested: true pauses other media, false lets
            // them lower their volume.
            val gain = if (TtsSettings(app).pauseMedia) AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
            else AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
            focus = AudioFocusRequest.Builder(gain).setAudioAttributes(attributes).build()
                .also { audio.requestAudioFocus(it) }
        }
        tts.setSpeechRate(u.rate)
        // QUEUE_FLUSH 顶掉正在读的那句。
        tts.speak(u.text, TextToSpeech.QUEUE_FLUSH, null, "reply-${++seq}")
    }

    /** 只认最后一句：被顶掉的那句的回调不算读完。 */
    private fun finished(utteranceId: String) {
        // For example, A is reply-1 and B flushes it as reply-2. A's callback for reply-1 is
        // ignored, and focus is held until reply-2 ends.
        if (utteranceId != "reply-$seq") return
        speaking = null
        releaseFocus()
    }

    private fun releaseFocus() {
        focus?.let { audio.abandonAudioFocusRequest(it) }
        focus = null
    }
}
