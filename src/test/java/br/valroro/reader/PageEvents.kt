/*
 * Test shadow for WebView that records every script given to evaluateJavascript before
 * ShadowWebView handles it. of(event) keeps the scripts in notify's onVoiceEvent("name", json)
 * form and parses their JSON, in send order. sent is shared by all tests, so it is cleared before
 * each launch.
 */
package br.valroro.reader

import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

// Keeps every event the page was sent, where ShadowWebView keeps only the last.
@Implements(WebView::class)
class PageEvents : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        sent += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        val sent = mutableListOf<String>()

        fun of(event: String): List<JSONObject> = sent.filter { it.startsWith("onVoiceEvent(\"$event\", ") }
            .map { JSONObject(it.substringAfter(", ").removeSuffix(")")) }
    }
}
