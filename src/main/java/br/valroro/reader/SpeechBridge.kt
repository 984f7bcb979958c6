/*
 * Only saveBook answers the page directly, with the new book id. Every other call goes through
 * guarded onto the main thread and returns at once, so the page learns of its failure or outcome
 * later.
 */
package br.valroro.reader

import android.webkit.JavascriptInterface
import org.json.JSONArray

// The page's way into MobileSpeech, registered as "Valroro"; results reach the page as events.
class SpeechBridge(private val activity: MainActivity) {
    /**
     * A getter, so each call reads the activity's current speech rather than one captured when the
     * bridge was built.
     */
    private val speech get() = activity.speech

    @JavascriptInterface fun saveBook(pages: String): String = activity.store.save(JSONArray(pages))
    @JavascriptInterface fun start(book: String) = activity.guarded { speech.start(book) }
    @JavascriptInterface fun play(at: Int) = activity.guarded { speech.play(at) }
    @JavascriptInterface fun pause() = activity.guarded { speech.pause() }
    @JavascriptInterface fun resume() = activity.guarded { speech.resume() }
    @JavascriptInterface fun stop() = activity.guarded { speech.stop() }
    @JavascriptInterface fun speed(value: Float) = activity.guarded { speech.speed(value) }
    @JavascriptInterface fun export() = activity.guarded { activity.pickExport() }
    @JavascriptInterface fun cancelAndDiscard() = activity.guarded { speech.cancelAndDiscard() }
    @JavascriptInterface fun snapshot() = activity.guarded { activity.notify("voiceStatus", speech.snapshot()) }
}
