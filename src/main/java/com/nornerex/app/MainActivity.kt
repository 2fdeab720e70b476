package com.nornerex.app

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView

/**
 * The app's start: the bundled page in a WebView, with WebBridge as its JavaScript interface.
 */
class MainActivity : Activity() {

    private lateinit var webView: WebView
    private lateinit var bridge: WebBridge

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        webView = findViewById<WebView>(R.id.webView)!!
        webView.settings.javaScriptEnabled = true
        bridge = WebBridge(this)
        // The page calls the bridge as window.Android and gets results back through window.DTH.
        webView.addJavascriptInterface(bridge, "Android")
        webView.loadUrl("file:///android_asset/index.html")
    }

    fun getAppWebView(): WebView = webView

    override fun onResume() {
        super.onResume()
        // Every return to the app is passed to the bridge, e.g. after the user comes back from a
        // permission or settings screen.
        bridge.onHostResume()
    }

    override fun onDestroy() {
        // The bridge is torn down before super.onDestroy, while the activity and its WebView are
        // still intact.
        bridge.destroy()
        super.onDestroy()
    }
}
