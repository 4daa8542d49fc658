/*
 * Configures WebViews for the app's pages and exposes a JavaScript bridge into ContainerActivity.
 * initWebView turns on scripts, DOM storage and file-URL access and installs a plain
 * WebViewClient. Only a ContainerActivity gets the bridge. The WebView calls bridge methods on a
 * background thread, and each one hands its work to the main thread through onUi, where it calls
 * the activity method of the same name.
 */
package com.meldavan.container.ui.web

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.meldavan.container.ui.ContainerActivity
import com.meldavan.container.ui.ScanActivity

/**
 * Sets [webView] up for the app's pages: JavaScript, DOM storage, and file access for the file://
 * page and its requests to the API domains. For ContainerActivity it adds the page's bridge,
 * window.ContainerBridge.
 */
@SuppressLint("SetJavaScriptEnabled")
fun initWebView(context: Context, webView: WebView): WebView = webView.apply {
    settings.javaScriptEnabled = true
    settings.domStorageEnabled = true
    settings.allowFileAccess = true
    @Suppress("DEPRECATION")
    settings.allowUniversalAccessFromFileURLs = true
    // Callers may replace this client after the call returns.
    webViewClient = WebViewClient()
    // WebViewActivity gets no bridge, so pages shown there cannot call into the app.
    if (context is ContainerActivity) {
        addJavascriptInterface(ContainerBridge(context), "ContainerBridge")
    }
}

/** The page's calls into ContainerActivity. They arrive off the main thread and run on it. */
class ContainerBridge(private val activity: ContainerActivity) {

    @JavascriptInterface
    fun registerAccount(requestBody: String) = onUi { registerAccount(requestBody) }

    @JavascriptInterface
    fun loginAccount(requestBody: String) = onUi { loginAccount(requestBody) }

    @JavascriptInterface
    fun requestShowImageCaptcha() = onUi { requestShowImageCaptcha() }

    @JavascriptInterface
    fun updateStatusBarColor(color: String?) = onUi { updateStatusBarColor(color) }

    @JavascriptInterface
    fun reload() = onUi { reload() }

    /** Opens the scan page once the camera is allowed; its code comes back to the activity (request 16). */
    @JavascriptInterface
    fun scanQRCode() = onUi {
        // Here with(this) receives the activity, the block's receiver. Only onGranted is
        // overridden, so a denial starts nothing.
        XXPermissions.with(this).permission(Permission.CAMERA).request(object : OnPermissionCallback {
            override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                @Suppress("DEPRECATION")
                activity.startActivityForResult(Intent(activity, ScanActivity::class.java), 16)
            }
        })
    }

    /**
     * runOnUiThread runs the block at once when already on the main thread and posts it otherwise.
     */
    private fun onUi(block: ContainerActivity.() -> Unit) = activity.runOnUiThread { activity.block() }
}
