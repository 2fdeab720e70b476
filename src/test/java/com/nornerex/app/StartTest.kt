/*
 * Starts the app once and checks the page it loads, the bridge it exposes as Android and the
 * results that bridge sends the page, then closes the activity. Scan results arrive
 * asynchronously, so each bridge call is followed by settle before run.result reads its answer.
 */
package com.nornerex.app

import com.nornerex.app.stubs.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.RejectedExecutionException

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsThePageAndTheBridgeAnswersIt() {
        val run = AppRun()
        assertEquals("file:///android_asset/index.html", shadowOf(run.webView).lastLoadedUrl)
        assertTrue(run.application.assets.open("index.html").reader().readText().contains("window.DTH"))
        assertTrue(run.webView.settings.javaScriptEnabled)
        // The resume scan reaches the page under its fixed id.
        assertEquals("1440x3200", run.result("native-resume").getString("physicalResolution"))

        run.bridge.scanDevice("s1")
        run.settle()
        val scan = run.result("s1")
        assertTrue(scan.getBoolean("rootAvailable"))
        assertEquals("560", scan.getString("physicalDensity"))
        // The activity's getter must return the very WebView AppRun took the bridge from.
        assertSame(run.controller.get().getAppWebView(), run.webView)

        run.close()
        // On destroy the shell worker stops, so no further call can queue work.
        assertTrue(runCatching { run.bridge.scanDevice("s2") }.exceptionOrNull() is RejectedExecutionException)
    }
}
