/*
 * Robolectric tests that drive the app as the page would: launch starts MainActivity and waits for
 * the voice availability event, each test calls the SpeechBridge registered on the shadow WebView,
 * and results are read back from the events PageEvents recorded. generate saves a book, starts
 * narration and polls until the status says complete or error, returning that book's cache folder.
 * Most checks read the newest voiceStatus or voiceError, so each assertion depends on the event
 * the call before it produced.
 */
package br.valroro.reader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageEvents::class])
class ReaderTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val activity get() = controller.get()

    @Before fun launch() {
        PageEvents.sent.clear()
        controller.setup()
        // The wait keeps tests from calling the bridge before the voice engine has reported
        // availability.
        waitFor { PageEvents.of("ttsAvailability").isNotEmpty() }
    }

    /**
     * destroyShutsTheVoiceDown destroys the activity itself, so it is not destroyed twice.
     */
    @After fun close() { if (!activity.isDestroyed) controller.destroy() }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // Each round runs the work queued on the paused main looper, then sleeps so other
            // threads, such as synthesis, can progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun status() = PageEvents.of("voiceStatus").last()
    private fun lastError() = PageEvents.of("voiceError").last().getString("message")

    @Test fun startShowsThePageAndTheVoice() {
        assertTrue(File("src/main/assets/index.html").isFile)
        assertEquals("file:///android_asset/index.html", shadowOf(activity.web).lastLoadedUrl)
        // single() also fails if availability was reported more than once.
        assertTrue(PageEvents.of("ttsAvailability").single().getBoolean("available"))
    }

    @Test fun selectionShowsNoMenuItems() {
        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean { menu.add("Copiar"); return true }
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean { menu.add("Colar"); return true }
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
            override fun onDestroyActionMode(mode: ActionMode?) = Unit
        }
        // Passes only if the WebView's floating action mode ends with no items, even though this
        // callback adds Copiar and Colar.
        assertEquals(0, activity.web.startActionMode(callback, ActionMode.TYPE_FLOATING)!!.menu.size())
    }

    @Test fun destroyShutsTheVoiceDown() {
        controller.destroy()
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    }

    private val bridge get() = shadowOf(activity.web).getJavascriptInterface("Valroro") as SpeechBridge

    private fun generate(vararg pages: String): File {
        val book = bridge.saveBook(JSONArray(pages.toList()).toString())
        bridge.start(book)
        // Returns on error too, so callers must check the state themselves.
        waitFor { status().getString("state") in listOf("complete", "error") }
        return File(activity.cacheDir, "speech-cache/$book")
    }

    @Test fun generateJoinsEveryPageWithText() {
        // The blank middle page must yield no audio: ready is 2, and the audiobook's samples must
        // equal parts 00000 and 00001 joined.
        val folder = generate("Primeira página.", " ", "Segunda página.")
        assertEquals("complete", status().getString("state"))
        assertEquals(2, status().getInt("ready"))
        // Drops the 44-byte WAV header so only the PCM samples are compared, since the headers'
        // size fields differ.
        fun pcm(name: String) = File(folder, name).readBytes().let { it.copyOfRange(44, it.size) }
        assertArrayEquals(pcm("part-00000.wav") + pcm("part-00001.wav"), pcm("audiobook.wav"))
        // lastError is read right after start, so a book with only empty or blank pages must be
        // rejected within the call.
        bridge.start(bridge.saveBook("[\"\", \" \"]"))
        assertEquals("Livro sem texto para narrar", lastError())
    }

    @Test fun listenPlaysPausesResumesAndStops() {
        bridge.play(0)
        assertEquals("A primeira página ainda não possui áudio.", lastError())
        generate("Primeira página.", "Segunda página.")
        bridge.play(0)
        assertTrue(status().getBoolean("playing"))
        bridge.pause()
        assertTrue(status().getBoolean("paused"))
        bridge.resume()
        assertTrue(status().getBoolean("playing"))
        // Advances the looper clock a minute, past the end of page 0's audio, so playback finishes
        // and exactly one voiceEnded with index 0 is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
        assertEquals(0, PageEvents.of("voiceEnded").single().getInt("index"))
        bridge.play(1)
        bridge.stop()
        assertFalse(status().getBoolean("playing"))
    }

    @Test fun speedTakesOnlyTheSevenValues() {
        bridge.speed(1.5f)
        assertEquals(1.5, status().getDouble("speed"), 0.0)
        // An accepted speed is echoed back in voiceStatus, while 1.2 is outside the allowed set
        // and gives a voiceError.
        bridge.speed(1.2f)
        assertEquals("Velocidade inválida", lastError())
    }

    @Test fun exportWritesTheAudiobookWherePicked() {
        val target = File(activity.filesDir, "salvo.wav")
        fun pick() {
            bridge.export()
            val request = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
            // Answers the save dialog as if the user picked target, which runs onActivityResult
            // and so speech.export with that Uri.
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))
        }
        pick()
        assertEquals("O audiobook ainda não está pronto.", lastError())
        val folder = generate("Primeira página.")
        pick()
        assertArrayEquals(File(folder, "audiobook.wav").readBytes(), target.readBytes())
        assertTrue(status().getBoolean("saved"))
    }

    @Test fun cancelDiscardsTheGeneration() {
        val folder = generate("Primeira página.")
        bridge.cancelAndDiscard()
        assertEquals("idle", status().getString("state"))
        // Cancelling must return to idle and delete the book's whole cache folder.
        assertFalse(folder.exists())
    }
}
