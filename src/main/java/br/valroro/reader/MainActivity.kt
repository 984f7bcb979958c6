/*
 * Hosts the reader page in a WebView and links it to narration. onCreate builds the store and
 * MobileSpeech, registers SpeechBridge as "Valroro" and loads the bundled page, and notify carries
 * events back to the page. Export spans two calls: pickExport opens the system save dialog, and
 * onActivityResult hands the chosen Uri to speech.export.
 */
package br.valroro.reader

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

class MainActivity : Activity() {
    lateinit var web: ReaderWebView
    lateinit var store: BookStore
    lateinit var speech: MobileSpeech

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = ReaderWebView(this).apply { settings.javaScriptEnabled = true }
        store = BookStore(this)
        speech = MobileSpeech(this, store, ::notify)
        web.addJavascriptInterface(SpeechBridge(this), "Valroro")
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")
    }

    /**
     * JSONObject.quote turns the name into a JavaScript string, and the object's JSON is a valid
     * JavaScript literal. So notify("voiceEnded", {"index":0}) runs onVoiceEvent("voiceEnded",
     * {"index":0}).
     */
    fun notify(event: String, data: JSONObject) = web.evaluateJavascript("onVoiceEvent(${JSONObject.quote(event)}, $data)", null)

    // Runs a call on the main thread; what it throws reaches the page as voiceError.
    fun guarded(action: () -> Unit) = runOnUiThread {
        try { action() } catch (e: Exception) { notify("voiceError", JSONObject().put("message", e.message)) }
    }

    fun pickExport() = startActivityForResult(Intent(Intent.ACTION_CREATE_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("audio/wav").putExtra(Intent.EXTRA_TITLE, "audiobook.wav"), EXPORT)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        // A cancelled dialog, or a result without a Uri, is ignored and sends no event.
        if (requestCode == EXPORT && resultCode == RESULT_OK && uri != null) guarded { speech.export(uri) }
    }

    override fun onDestroy() {
        speech.close()
        super.onDestroy()
    }

    companion object { const val EXPORT = 1 }
}
