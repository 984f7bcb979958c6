package br.valroro.reader

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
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
        waitFor { PageEvents.of("ttsAvailability").isNotEmpty() }
    }

    @After fun close() { if (!activity.isDestroyed) controller.destroy() }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun status() = PageEvents.of("voiceStatus").last()
    private fun lastError() = PageEvents.of("voiceError").last().getString("message")

    @Test fun startShowsThePageAndTheVoice() {
        assertTrue(File("src/main/assets/index.html").isFile)
        assertEquals("file:///android_asset/index.html", shadowOf(activity.web).lastLoadedUrl)
        assertTrue(PageEvents.of("ttsAvailability").single().getBoolean("available"))
    }

    @Test fun selectionShowsNoMenuItems() {
        val callback = object : ActionMode.Callback {
            override fun onCreateActionMode(mode: ActionMode?, menu: Menu): Boolean { menu.add("Copiar"); return true }
            override fun onPrepareActionMode(mode: ActionMode?, menu: Menu): Boolean { menu.add("Colar"); return true }
            override fun onActionItemClicked(mode: ActionMode?, item: MenuItem?) = false
            override fun onDestroyActionMode(mode: ActionMode?) = Unit
        }
        assertEquals(0, activity.web.startActionMode(callback, ActionMode.TYPE_FLOATING)!!.menu.size())
    }

    @Test fun destroyShutsTheVoiceDown() {
        controller.destroy()
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    }
}
