package br.valroro.reader

import android.app.Activity
import android.os.Bundle
import org.json.JSONObject

class MainActivity : Activity() {
    lateinit var web: MainActivityOnCreateClosure2
    lateinit var store: BookStore
    lateinit var speech: MobileSpeech

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        web = MainActivityOnCreateClosure2(this).apply { settings.javaScriptEnabled = true }
        store = BookStore(this)
        speech = MobileSpeech(this, store, ::notify)
        setContentView(web)
        web.loadUrl("file:///android_asset/index.html")
    }

    fun notify(event: String, data: JSONObject) = web.evaluateJavascript("onVoiceEvent(${JSONObject.quote(event)}, $data)", null)

    override fun onDestroy() {
        speech.close()
        super.onDestroy()
    }
}
