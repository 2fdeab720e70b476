/*
 * Checks the crosshair overlay through Robolectric's window manager shadow. With no overlay grant
 * nothing is drawn. Once granted, each config change, show or hide adds, reshapes or removes the
 * single overlay window.
 */
package com.nornerex.app

import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import com.nornerex.app.stubs.AppRun
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/** J9: the crosshair overlay draws only with overlay permission. */
@RunWith(RobolectricTestRunner::class)
class CrosshairTest {
    private val game = "com.example.racer"

    @Test
    fun crosshairWindowFollowsTheConfigAndGoesWhenHidden() {
        val run = AppRun()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(run.application.getSystemService(Context.WINDOW_SERVICE))
        // Only TYPE_APPLICATION_OVERLAY views count, so the activity's own window is ignored.
        fun overlays() = windows.views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

        // Without permission: the config is only saved, and a direct show ends at once.
        run.bridge.setCrosshairEnabled(game, true)
        run.bridge.setCrosshairConfig(game, 120, 0.5f, 10, 20, false)
        run.settle()
        // Enabling and configuring without permission starts no service at all.
        assertTrue(run.services.isEmpty())
        run.bridge.showCrosshair(game)
        run.settle()
        assertEquals(0, overlays().size)
        // The directly started service stops itself at the permission check, so no window is drawn
        // and no running service remains.
        assertTrue(run.services.isEmpty())

        run.grant("overlay")
        // The same config, sent again after the grant, opens the window, because crosshairs are
        // enabled for this game.
        run.bridge.setCrosshairConfig(game, 120, 0.5f, 10, 20, false)
        run.settle()
        val params = overlays().single().layoutParams as WindowManager.LayoutParams
        assertEquals(120, params.width)
        assertEquals(0.5f, params.alpha)
        assertEquals(10, params.x)
        assertEquals(20, params.y)
        // centered false gives top-start gravity, and that keeps x 10 and y 20.
        assertEquals(Gravity.TOP or Gravity.START, params.gravity)
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)

        // A new config moves the same window.
        run.bridge.setCrosshairConfig(game, 90, 0.5f, 0, 0, true)
        run.settle()
        val moved = overlays().single().layoutParams as WindowManager.LayoutParams
        assertEquals(90, moved.width)
        // single() would fail if a second window had been added, so this proves the first one was
        // reshaped.
        assertEquals(Gravity.CENTER, moved.gravity)

        run.bridge.hideCrosshair()
        run.settle()
        assertEquals(0, overlays().size)
        run.bridge.showCrosshair(game)
        run.settle()
        assertEquals(1, overlays().size)
        // Disabling crosshairs also removes a shown window.
        run.bridge.setCrosshairEnabled(game, false)
        run.settle()
        assertEquals(0, overlays().size)
    }
}
