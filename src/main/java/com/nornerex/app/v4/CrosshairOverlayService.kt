/*
 * Keeps at most one crosshair ImageView in a system overlay window, built from the extras of each
 * start request. show turns a GamePreset into those extras and starts the service. Each
 * onStartCommand turns the extras into fresh layout params, then either adds the view or reuses
 * the existing one through the view field. hide stops the service, and onDestroy removes the
 * window.
 */
package com.nornerex.app.v4

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.IBinder
import android.provider.Settings
import android.view.Gravity
import android.view.WindowManager
import android.widget.ImageView
import com.nornerex.app.R

/**
 * Draws the crosshair in one untouchable overlay window over the game; a new start only moves or
 * resizes that window.
 */
class CrosshairOverlayService : Service() {

    /**
     * The view is null until the first permitted start and again after onDestroy. Whether it is
     * null decides between addView and updateViewLayout.
     */
    private var view: ImageView? = null

    /**
     * The service is only started, never bound: show and hide use startService and stopService.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Without overlay permission Android refuses the window, so the service just ends.
        if (!Settings.canDrawOverlays(this)) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Missing extras or a null intent give a 72-pixel square window, centred, at 0.82 opacity.
        val size = intent?.getIntExtra(EXTRA_SIZE, 72) ?: 72
        val centered = intent?.getBooleanExtra(EXTRA_CENTERED, true) ?: true
        val params = WindowManager.LayoutParams(
            size,
            size,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE or
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT,
        ).apply {
            alpha = intent?.getFloatExtra(EXTRA_OPACITY, 0.82f) ?: 0.82f
            gravity = if (centered) Gravity.CENTER else Gravity.TOP or Gravity.START
            // With centred gravity both offsets are forced to 0. A stored x or y therefore only
            // applies with top-start gravity, where it counts from the top-left corner. For
            // example, x 10 and y 20 sit 10 and 20 pixels in from that corner.
            x = if (centered) 0 else intent?.getIntExtra(EXTRA_X, 0) ?: 0
            y = if (centered) 0 else intent?.getIntExtra(EXTRA_Y, 0) ?: 0
        }
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val current = view
        if (current == null) {
            val created = ImageView(this).apply { setImageResource(R.drawable.crosshair_default) }
            windowManager.addView(created, params)
            view = created
        } else {
            // The existing window receives the whole new params set. A later show with another
            // size or placement reshapes this window and does not add a second one.
            windowManager.updateViewLayout(current, params)
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // runCatching lets teardown go on even if removeView throws. Clearing view afterwards
        // means the next start adds a fresh window.
        view?.let { runCatching { (getSystemService(Context.WINDOW_SERVICE) as WindowManager).removeView(it) } }
        view = null
        super.onDestroy()
    }

    companion object {
        private const val EXTRA_SIZE = "size"
        private const val EXTRA_OPACITY = "opacity"
        private const val EXTRA_X = "x"
        private const val EXTRA_Y = "y"
        private const val EXTRA_CENTERED = "centered"

        /**
         * The extras go under the same private keys that onStartCommand reads, so the two must
         * stay in step.
         */
        fun show(context: Context, preset: GamePreset) {
            context.startService(
                Intent(context, CrosshairOverlayService::class.java)
                    .putExtra(EXTRA_SIZE, preset.crosshairSize)
                    .putExtra(EXTRA_OPACITY, preset.crosshairOpacity)
                    .putExtra(EXTRA_X, preset.crosshairX)
                    .putExtra(EXTRA_Y, preset.crosshairY)
                    .putExtra(EXTRA_CENTERED, preset.crosshairCentered)
            )
        }

        /**
         * Stopping the service leads to onDestroy, which removes the window.
         */
        fun hide(context: Context) {
            context.stopService(Intent(context, CrosshairOverlayService::class.java))
        }
    }
}
