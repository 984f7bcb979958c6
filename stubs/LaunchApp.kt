// The phone's part and the app's start: Robolectric starts MainActivity as Android's launcher does,
// and prints what the page was given. Run: mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
package br.valroro.reader.stubs

import android.os.Looper
import br.valroro.reader.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LaunchApp {
    @Test
    fun launch() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val page = shadowOf(controller.get().web)
        val deadline = System.currentTimeMillis() + 30_000
        while (page.lastEvaluatedJavascript == null && System.currentTimeMillis() < deadline) shadowOf(Looper.getMainLooper()).idle()
        println("URL: " + page.lastLoadedUrl)
        println("JavaScript: " + page.lastEvaluatedJavascript)
        controller.destroy()
    }
}
