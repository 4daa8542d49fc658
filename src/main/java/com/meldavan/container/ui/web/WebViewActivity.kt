/*
 * Hosts a standalone WebView set up by initWebView without the bridge and loads the "url" extra.
 * Back walks the page history before it closes the page.
 */
package com.meldavan.container.ui.web

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

/** The in-app browser: shows the "url" extra. */
class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = initWebView(this, WebView(this))
        setContentView(webView)
        // With no "url" extra the WebView stays blank.
        intent.getStringExtra("url")?.let(webView::loadUrl)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }
}
