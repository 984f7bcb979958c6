/*
 * Relays text-to-speech progress events onto the main thread through speech.main.post. Completion
 * goes to generated, and both error overloads go to failed with a message.
 */
package br.valroro.reader

import android.speech.tts.UtteranceProgressListener

class SpeechProgressListener(private val speech: MobileSpeech) : UtteranceProgressListener() {
    /**
     * Start events are ignored.
     */
    override fun onStart(utteranceId: String) = Unit
    override fun onDone(utteranceId: String) { speech.main.post { speech.generated(utteranceId) } }
    @Deprecated("Deprecated") override fun onError(utteranceId: String) { speech.main.post { speech.failed(utteranceId, "Falha na geração de fala") } }
    /**
     * The engine's error code is appended to the failure message.
     */
    override fun onError(utteranceId: String, errorCode: Int) { speech.main.post { speech.failed(utteranceId, "Falha no motor: $errorCode") } }
}
