// Stand-in for the phone's voice engine (android.speech.tts.TextToSpeech) under Robolectric:
// Debian's espeak-ng is the voice. Not part of the app.
package br.valroro.reader.stubs

import android.os.Bundle
import android.speech.tts.TextToSpeech
import java.io.File
import java.util.Locale
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.util.ReflectionHelpers

@Implements(TextToSpeech::class)
class ShadowVoiceEngine : ShadowTextToSpeech() {
    @RealObject private lateinit var real: TextToSpeech

    @Implementation
    override fun initTts(): Int {
        // Calls onInit with SUCCESS at once, whereas the real TextToSpeech calls it later, once
        // bound to an engine.
        ReflectionHelpers.getField<TextToSpeech.OnInitListener?>(real, "mInitListener")?.onInit(TextToSpeech.SUCCESS)
        return TextToSpeech.SUCCESS
    }

    @Implementation
    override fun isLanguageAvailable(locale: Locale): Int =
        if (espeak("--voices=" + voice(locale)).second.lines().count { it.isNotBlank() } > 1) TextToSpeech.LANG_COUNTRY_AVAILABLE
        else TextToSpeech.LANG_NOT_SUPPORTED

    @Implementation
    override fun synthesizeToFile(text: CharSequence, params: Bundle?, file: File, utteranceId: String): Int {
        val language = voice(currentLanguage ?: Locale.getDefault())
        Thread {
            val done = espeak("-v", language, "-w", file.absolutePath, text.toString()).first == 0 && file.isFile
            // Only onDone or onError is sent, whereas the real engine also calls onStart first.
            if (done) utteranceProgressListener?.onDone(utteranceId) else utteranceProgressListener?.onError(utteranceId, TextToSpeech.ERROR_SYNTHESIS)
        }.start()
        return TextToSpeech.SUCCESS
    }

    private fun voice(locale: Locale) = locale.toLanguageTag().lowercase()

    private fun espeak(vararg args: String): Pair<Int, String> {
        val process = ProcessBuilder("espeak-ng", *args).redirectErrorStream(true).start()
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }
}
