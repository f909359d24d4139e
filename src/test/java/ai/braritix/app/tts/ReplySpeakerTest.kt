/*
 * Checks ReplySpeaker against Robolectric's TextToSpeech and AudioManager shadows. Speech waits
 * for engine init, uses the given rate, and takes transient audio focus that is released once the
 * utterance is done. Priority decides whether a new utterance replaces the current one or is
 * dropped. engine() returns the last TextToSpeech created, the one the speaker owns.
 */
package ai.braritix.app.tts

import ai.braritix.app.tts.ReplySpeaker.Priority
import android.media.AudioManager
import android.os.Bundle
import android.os.Looper
import android.speech.tts.TextToSpeech
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ReplySpeakerTest {

    private val app = RuntimeEnvironment.getApplication()
    private val audio = shadowOf(app.getSystemService(AudioManager::class.java))

    private fun engine() = ShadowTextToSpeech.getLastTextToSpeechInstance()

    /**
     * Reads the rate from TextToSpeech's private parameter bundle, where setSpeechRate keeps it as
     * a percentage: 1.25f becomes 125.
     */
    private fun rate() =
        (TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }.get(engine()) as Bundle).getInt("rate")

    @Test
    fun speaksOnceReadyAtTheRateHoldingFocusUntilDone() {
        TtsSettings(app).pauseMedia = true
        val speaker = ReplySpeaker(app)
        speaker.speak("第一句", 1.25f, Priority.FINAL)
        // Nothing speaks before the engine reports init; the utterance is held.
        assertNull(shadowOf(engine()).lastSpokenText)

        shadowOf(engine()).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals("第一句", shadowOf(engine()).lastSpokenText)
        assertEquals(125, rate())
        // With pauseMedia on, the focus hint is transient gain; the next test, without it, gets
        // the ducking hint.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, audio.lastAudioFocusRequest.durationHint)

        // Idling lets the shadow finish the utterance, after which focus is abandoned.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(audio.lastAbandonedAudioFocusRequest != null)

        speaker.shutdown()
        assertTrue(shadowOf(engine()).isShutdown)
    }

    @Test
    fun higherPriorityIsNeverCutOff() {
        val speaker = ReplySpeaker(app)
        // Before the engine is ready the held utterance follows the same rule.
        speaker.speak("final", 1f, Priority.FINAL)
        speaker.speak("normal", 1f, Priority.NORMAL)
        shadowOf(engine()).onInitListener.onInit(TextToSpeech.SUCCESS)
        assertEquals(listOf("final"), shadowOf(engine()).spokenTextList)
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, audio.lastAudioFocusRequest.durationHint)

        speaker.speak("final 2", 1f, Priority.FINAL)
        speaker.speak("normal 2", 1f, Priority.NORMAL)
        speaker.speak("preview", 1f, Priority.EXPLICIT)
        speaker.speak("final 3", 1f, Priority.FINAL)
        // Trace: final 2 replaces final, normal 2 is dropped under a FINAL, the EXPLICIT preview
        // cuts final 2, and final 3 is dropped under the preview.
        assertEquals(listOf("final", "final 2", "preview"), shadowOf(engine()).spokenTextList)
        assertEquals(TextToSpeech.QUEUE_FLUSH, shadowOf(engine()).queueMode)

        // Once the preview is done, anything may speak again.
        shadowOf(Looper.getMainLooper()).idle()
        speaker.speak("normal 3", 1f, Priority.NORMAL)
        assertEquals("normal 3", shadowOf(engine()).lastSpokenText)
    }
}
