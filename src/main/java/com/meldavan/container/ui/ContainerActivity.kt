/*
 * Hosts a full-screen WebView for a local H5 page and passes data between native code and the
 * page. Native results reach the page as JSON events passed to the page's JavaScript function
 * transferData. onCreate shows a splash image over the WebView, installs WebView clients, and maps
 * the view model's LiveData into dialogs or page events. Pending file-chooser requests are held in
 * mUploadMessages until onActivityResult or an error path answers them. Hiding the splash
 * registers the connectivity receiver. The first finished load of index.html pushes the API
 * domains and then a one-time popup event.
 */
package com.meldavan.container.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.viewModels
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.GsonUtils
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.ToastUtils
import com.drake.net.Get
import com.drake.net.scope.AndroidScope
import com.drake.net.utils.scopeLife
import com.drake.net.utils.scopeNetLife
import com.hjq.permissions.OnPermissionCallback
import com.hjq.permissions.Permission
import com.hjq.permissions.XXPermissions
import com.lxj.xpopup.XPopup
import com.meldavan.container.BuildConfig
import com.meldavan.container.R
import com.meldavan.container.bean.RegisterFailed
import com.meldavan.container.bean.RegisterSuccess
import com.meldavan.container.ui.dialog.versions.showVersionsUpdateDialog
import com.meldavan.container.ui.web.initWebView
import com.meldavan.container.ui.web.WebViewActivity

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay

import okhttp3.Response

class ContainerActivity : AppCompatActivity() {

    /**
     * Source of every LiveData observed in onCreate; registerAccount and loginAccount forward page
     * requests to it, and their replies come back through its registerResponse and loginResponse.
     */
    val viewModel by viewModels<ContainerViewModel>()

    /**
     * Covers the WebView until hideSplashImage sets it to GONE; onResume, onPause and
     * updateStatusBarColor all branch on whether it is still VISIBLE.
     */
    private lateinit var splashImage: ImageView
    lateinit var webView: WebView
    private lateinit var remainSecond: TextView

    /**
     * File-chooser callback from onShowFileChooser, waiting for an answer. Each path that finishes
     * a pick or capture answers it with URIs or null and then sets it to null, so the page's file
     * input is not left waiting.
     */
    private var mUploadMessages: ValueCallback<Array<Uri>>? = null
    /**
     * FileProvider URI of the temp file the camera app writes into; onActivityResult hands it to
     * the page after a successful capture.
     */
    private var mCapturedImageURI: Uri? = null

    /**
     * Twelve-hour recheck timer started after the update dialog calls back; cancelled in onDestroy
     * so it cannot trigger a version check afterwards.
     */
    private var countdownTimer: CountDownTimer? = null

    /**
     * One-shot guard: once the show-message-popup event has been sent, later calls to
     * sendEventPopupMessage do nothing, and the connectivity receiver stops triggering version
     * checks.
     */
    private var isShownPopupMessage: Boolean = false
    private lateinit var networkStateReceiver: BroadcastReceiver
    /**
     * Last known connectivity state; the receiver compares the new state against it to detect an
     * offline-to-online change.
     */
    private var isConnected = true

    /**
     * Splash countdown coroutine. onResume assigns it only while the splash is visible. Visibility
     * only ever moves from VISIBLE to GONE, so when onPause sees it visible, onResume has already
     * assigned it.
     */
    lateinit var splashScope: AndroidScope

    /**
     * Last colour accepted by updateStatusBarColor; hideSplashImage reapplies it. While it is
     * null, the default set in onCreate stays.
     */
    private var statusBarColor: String? = null

    /**
     * Makes sure the receiver is registered at most once and unregistered only when it was
     * registered.
     */
    private var networkReceiverRegistered = false

    /**
     * Disk cache read for the keys version, baseUrl, chat_api and img_api; this activity only
     * reads from it.
     */
    private val cacheDiskUtils = CacheDiskUtils.getInstance("cache")

    /**
     * Cookie name=value pairs from the last captcha response, joined with "; ". They are sent with
     * every register and login request and stay empty until requestShowImageCaptcha has completed.
     */
    var cookieReg: String = ""

    /**
     * Path of the H5 bundle under filesDir. It is lazy because filesDir needs the activity's
     * context, which is not attached while fields are initialised.
     */
    private val localPath: String by lazy {
        filesDir.absolutePath + "/h5_fh/index.html"
    }

    /**
     * Starts as the bundled asset copy; onCreate switches it to localPath when that file exists,
     * and reload switches it unconditionally.
     */
    private var currentUrl: String = "file:///android_asset/h5_fh/index.html"
    /**
     * Makes sure setupApiDomain runs on the first finished load of index.html only; reload sets it
     * back to true.
     */
    private var firstLoad: Boolean = true


    /**
     * Request codes that tell gallery results apart from camera results in onActivityResult.
     */
    companion object {
        private const val GALLERY_REQUEST_CODE = 1234
        private const val CAMERA_REQUEST_CODE = 1235
    }


    /**
     * Wires the whole screen: splash, WebView clients, connectivity receiver and LiveData
     * observers, then starts the first version check.
     */
    @SuppressLint("MissingInflatedId", "SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        // Full screen only while the splash shows; hideSplashImage switches back to
        // non-full-screen.
        ScreenUtils.toggleFullScreen(this)

        splashImage = findViewById(R.id.splash)
        // The splash consumes every touch, so the WebView underneath cannot be used until the
        // splash is hidden.
        splashImage.setOnTouchListener { _, _ -> true }
        splashImage.setImageResource(R.drawable.splash)

        webView = findViewById(R.id.web_view)
        remainSecond = findViewById(R.id.remainSecond)
        // Tapping the countdown label skips the rest of the splash.
        remainSecond.setOnSingleClickListener {
            hideSplashImage()
        }

        // A downloaded bundle in filesDir takes priority over the one packaged in assets.
        if (File(localPath).exists()) {
            currentUrl = "file://$localPath"
        }

        webView.evaluateJavascript("document.cookie;") {
            LogUtils.d("WEB_COOKIE $it")
        }

        initWebView(this, webView).apply {
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)

            webChromeClient = object : WebChromeClient() {

                override fun onReceivedTitle(view: WebView?, title: String?) {
                    super.onReceivedTitle(view, title)
                }

                // Picks camera or gallery from the chooser parameters. Returning true tells the
                // WebView that this code will answer filePathCallback itself.
                @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
                override fun onShowFileChooser(
                    mWebView: WebView?,
                    filePathCallback: ValueCallback<Array<Uri>>,
                    fileChooserParams: FileChooserParams?
                ): Boolean {
                    Log.d("onShowFileChooser", "onShowFileChooser")

                    // Kept so that openCamera, openGallery and onActivityResult can answer the
                    // same callback later.
                    mUploadMessages = filePathCallback

                    // When capture is enabled, for example an input with the capture attribute,
                    // the camera is opened only after the CAMERA permission is granted; otherwise
                    // the gallery picker opens.
                    if (fileChooserParams != null && fileChooserParams.isCaptureEnabled) {
                        XXPermissions.with(this@ContainerActivity)
                            .permission(Permission.CAMERA)
                            .request(object : OnPermissionCallback {
                                override fun onGranted(
                                    permissions: MutableList<String>,
                                    allGranted: Boolean
                                ) {
                                    if (!allGranted) {
                                        ToastUtils.showShort("获取相机权限失败")
                                        filePathCallback.onReceiveValue(null)
                                    } else {
                                        openCamera()
                                    }
                                }

                                // Denial answers the page with null at once and clears the pending
                                // callback; the toast differs when the user chose never to be
                                // asked again.
                                override fun onDenied(
                                    permissions: MutableList<String>,
                                    doNotAskAgain: Boolean
                                ) {
                                    filePathCallback.onReceiveValue(null)
                                    mUploadMessages = null
                                    if (doNotAskAgain) {
                                        ToastUtils.showShort("被永久拒绝授权，请手动授予相机权限")
                                    } else {
                                        ToastUtils.showShort("获取相机权限失败")
                                    }
                                }

                            })

                    } else {
                        openGallery()
                    }

                    return true
                }

            }

            webViewClient = object : WebViewClient() {
                override fun shouldOverrideUrlLoading(
                    view: WebView?,
                    request: WebResourceRequest?
                ): Boolean {
                    val url = request?.url.toString()
                    if (url.startsWith("http://") || url.startsWith("https://")) {
                        val intent = Intent(Intent.ACTION_VIEW, request?.url)
                        startActivity(intent)
                        return true
                    }
                    return super.shouldOverrideUrlLoading(view, request)
                }

                override fun shouldInterceptRequest(
                    view: WebView?,
                    request: WebResourceRequest?
                ): WebResourceResponse? {
                    val url = request!!.url.toString()
                    // Only requests to the register endpoint are logged; every request is still
                    // fetched normally through the default implementation.
                    if (url.contains("v/user/reg")) {
                        LogUtils.d("shouldInterceptRequest $url")
                    }

                    return super.shouldInterceptRequest(view, request)
                }

                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    super.onPageStarted(view, url, favicon)
                    LogUtils.d("onPageStarted $url")
                }

                override fun onPageFinished(web: WebView, url: String?) {
                    LogUtils.d("onPageFinished $url")

                    // 页面加载完成后，判断是否为第一次加载, 只执行一次
                    if (firstLoad && url!!.contains("/index.html")) {
                        // 将第一次加载标志设置为 false，防止重复执行
                        firstLoad = false

                        // 下发接口域名给Web
                        setupApiDomain()
                    }
                }

            }
            // The clients are installed before this load, so the first onPageFinished reaches the
            // handler above.
            loadUrl(currentUrl)

            // data:image URLs, such as "data:image/png;base64,…", are decoded and saved to the
            // gallery; any other download URL goes to an outside app through ACTION_VIEW.
            setDownloadListener { dataUri, _, _, _, _ ->

                if (dataUri.startsWith("data:image/")) {
                    downloadQRCodeImage(context, dataUri)
                } else {
                    val uri = Uri.parse(dataUri)
                    val intent = Intent(Intent.ACTION_VIEW, uri)
                    startActivity(intent)
                }

            }

            // Images are offered for saving, and phone, email and link targets are copied to the
            // clipboard. Every branch returns false, so the WebView's own long-press handling
            // still runs.
            setOnLongClickListener {
                val hitTestResult = webView.hitTestResult ?: return@setOnLongClickListener false
                val type = hitTestResult.type
                val extra = hitTestResult.extra

                when (type) {
                    WebView.HitTestResult.IMAGE_TYPE, WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE -> {
                        if (extra != null) {
                            downloadAndSave(extra)
                        }
                    }

                    WebView.HitTestResult.PHONE_TYPE, WebView.HitTestResult.EMAIL_TYPE, WebView.HitTestResult.SRC_ANCHOR_TYPE -> {
                        val clipboard: ClipboardManager =
                            getSystemService(CLIPBOARD_SERVICE) as ClipboardManager

                        val clipData = ClipData.newPlainText("Label", extra)

                        clipboard.setPrimaryClip(clipData)

                        Toast.makeText(this@ContainerActivity, "复制成功", Toast.LENGTH_SHORT).show()
                    }

                    else -> {
                        return@setOnLongClickListener false
                    }
                }

                return@setOnLongClickListener false
            }

        }

        // Remote debugging of page content is turned on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        // Checks the version again only on an offline-to-online change and only before the popup
        // message has been shown. Example: isConnected is false, a broadcast arrives with the
        // network up, and no popup has been shown, so checkVersion runs. isConnected then becomes
        // true, so further broadcasts do not repeat the check.
        networkStateReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (!isConnected && NetworkUtils.isConnected() && !isShownPopupMessage) {
                    viewModel.checkVersion()
                }
                isConnected = NetworkUtils.isConnected()
            }
        }

        // Default status bar colour until the page supplies its own through updateStatusBarColor.
        window.statusBarColor = Color.parseColor("#f8f8f8")

        viewModel.run {

            checkVersion.observe(this@ContainerActivity) {
                // Only update_method 2 is handled here; other values are ignored. Example: a
                // cached local version of 5 and a server version_num of 6 open the dialog, while 6
                // against 6 returns early.
                if (it?.update_method == 2) {
                    // The cached local version falls back to the app's version code when nothing
                    // is stored; a non-numeric cached value makes toInt throw.
                    val localVersionNum =
                        cacheDiskUtils.getString("version", BuildConfig.VERSION_CODE.toString()).toInt()
                    LogUtils.d("checkVersionResult $localVersionNum ${it.version_num}")
                    if (localVersionNum >= it.version_num) {
                        return@observe
                    }
                    // When the dialog calls back, the popup event is sent (if not already shown)
                    // and a twelve-hour timer starts that checks the version again.
                    showVersionsUpdateDialog(this@ContainerActivity, it) {
                        sendEventPopupMessage()
                        countDownShowPopupUpdateAgain()
                    }
                }
            }

            // Offers the app-details settings screen; if that screen cannot be started, the
            // exception is only printed.
            connectException.observe(this@ContainerActivity) {
                if (it) {
                    XPopup.Builder(this@ContainerActivity)
                        .isDestroyOnDismiss(true)
                        .dismissOnTouchOutside(false)
                        .dismissOnBackPressed(false)
                        .asConfirm("错误", "请您检查对该应用访问的网络权限", "取消", "前往设置", {
                            val intent = Intent()
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                            intent.data = Uri.parse("package:$packageName")
                            try {
                                startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }, null, false)
                        .show()
                }
            }

            // Retry calls pingHealthCheckBaseUrl; a later true value on healthCheck pushes the
            // domains to the page.
            socketTimeoutException.observe(this@ContainerActivity) {
                if (it) {
                    XPopup.Builder(this@ContainerActivity)
                        .isDestroyOnDismiss(true)
                        .dismissOnTouchOutside(false)
                        .dismissOnBackPressed(false)
                        .asConfirm("错误", "连接超时", "取消", "重试", {
                            pingHealthCheckBaseUrl()
                        }, null, false)
                        .show()
                }
            }

            // A successful health check pushes the cached baseUrl to the page again; the popup
            // event that follows is still guarded by isShownPopupMessage.
            healthCheck.observe(this@ContainerActivity) {
                if (it) {
                    LogUtils.d("healthCheck>>> ${cacheDiskUtils.getString("baseUrl")}")
                    setupApiDomain()
                }
            }

            // Shown when isDomainAliveNull is true; confirming runs the health check again.
            isDomainAliveNull.observe(this@ContainerActivity) {
                if (it == true) {
                    XPopup.Builder(this@ContainerActivity)
                        .isDestroyOnDismiss(true)
                        .dismissOnTouchOutside(false)
                        .dismissOnBackPressed(false)
                        .asConfirm(
                            null,
                            "当前线路可能存在屏蔽\n请尝试重新启动App或切换网络尝试",
                            "取消",
                            "确定",
                            {
                                pingHealthCheckBaseUrl()
                            },
                            null,
                            false
                        )
                        .show()
                }
            }

            loginResponse.observe(this@ContainerActivity) {
                // Runs on the IO dispatcher because reading the OkHttp body reads from the
                // network. The body can be read only once, so it is kept in bodyString and used
                // for both parses.
                scopeNetLife(
                    dispatcher = Dispatchers.IO
                ) {
                    try {
                        if (it != null) {
                            val bodyString = it.body?.string() ?: ""

                            var errorMessage = ""

                            // An error message is extracted only for a non-successful response
                            // that has a body; a successful reply keeps it empty.
                            if (!it.isSuccessful && bodyString.isNotEmpty()) {
                                LogUtils.d("userLoginResult $it")
                                errorMessage = GsonUtils.fromJson(
                                    bodyString, RegisterFailed::class.java
                                ).message
                            }

                            // The whole reply body is forwarded to the page as the response field.
                            val response = GsonUtils.fromJson(
                                bodyString,
                                Map::class.java
                            ) as Map<String, Any>

                            // Status is "success" only for code 200; any other code, including
                            // another 2xx, reports "failed". Backslashes are doubled before quotes
                            // are escaped so that the JSON survives inside the single-quoted JS
                            // literal. For example, a JSON escape \" becomes \\", which the JS
                            // parser turns back into \" before the page reads it.
                            val jsCode = "transferData('${
                                GsonUtils.toJson(
                                    mapOf(
                                        "event" to "user-login-result",
                                        "data" to mapOf(
                                            "status" to when (it.code) {
                                                200 -> "success"
                                                else -> "failed"
                                            },
                                            "message" to errorMessage,
                                            "response" to response
                                        )
                                    )
                                ).replace("\\", "\\\\").replace("'", "\\'")
                            }');"

                            // WebView calls are made on the UI thread, so the event is posted back
                            // from the IO coroutine.
                            runOnUiThread {
                                webView.evaluateJavascript(jsCode) { value ->
                                    LogUtils.d("loginAccount>>> $value")
                                }
                            }

                        }
                    } catch (e: Exception) {
                        LogUtils.e(e.message.toString())
                    }
                }
            }

            registerResponse.observe(this@ContainerActivity) {
                // Collects the register outcome on IO, then posts a user-register-result event to
                // the page with the status, error message and both tokens.
                scopeNetLife(
                    dispatcher = Dispatchers.IO
                ) {
                    try {
                        if (it != null) {
                            // 从 Set-Cookie 中取出 token
                            val cookies = it.headers.toMultimap()["Set-Cookie"]
                            var token = if (cookies.isNullOrEmpty()) {
                                ""
                            } else {
                                // With two or more Set-Cookie headers the second one is used,
                                // otherwise the only one. Example: ["sid=1; Path=/", "token=abc;
                                // Path=/"] gives "abc". If the chosen header has no "token=",
                                // substringAfter returns it unchanged, so its first name=value
                                // pair is taken.
                                val cookie = if (cookies.size > 1) cookies[1] else cookies.first()
                                cookie.substringAfter("token=").substringBefore(";")
                            }
                            var tokenChat = it.headers["tokenChat"] ?: ""

                            var errorMessage = ""
                            // The body is read in exactly one of these two branches, because an
                            // OkHttp body can be consumed only once. Tokens from the success JSON
                            // fill in only the values the headers did not supply.
                            if (it.isSuccessful) {
                                it.body?.run {
                                    val registerResult = string()
                                    val success = GsonUtils.fromJson(
                                        registerResult,
                                        RegisterSuccess::class.java
                                    )
                                    if (tokenChat == "") {
                                        tokenChat = success.tokenChat
                                    }
                                    if (token == "") {
                                        token = success.token
                                    }
                                }
                            }

                            if (!it.isSuccessful) {
                                it.body?.run {
                                    val registerResult = string()
                                    LogUtils.d("userRegisterResult $registerResult")
                                    errorMessage = GsonUtils.fromJson(
                                        registerResult,
                                        RegisterFailed::class.java
                                    ).message
                                }
                            }

                            // Same escaping as the login event, so the JSON can sit inside the
                            // single-quoted JS string.
                            val jsCode = "transferData('${
                                GsonUtils.toJson(
                                    mapOf(
                                        "event" to "user-register-result",
                                        "data" to mapOf(
                                            "status" to when (it.code) {
                                                200 -> "success"
                                                else -> "failed"
                                            },
                                            "message" to errorMessage,
                                            "token" to token,
                                            "tokenChat" to tokenChat
                                        )
                                    )
                                ).replace("\\", "\\\\").replace("'", "\\'")
                            }');"

                            runOnUiThread {
                                webView.evaluateJavascript(jsCode) { value ->
                                    LogUtils.d("registerAccount>>> $value")
                                }
                            }

                        }
                    } catch (e: Exception) {
                        LogUtils.e(e.message.toString())
                    }
                }
            }
        }

        // First version check at startup; later checks come from the receiver, the twelve-hour
        // timer and the health-check path.
        viewModel.checkVersion()
    }

    /**
     * 下载图片到本地 相册
     */
    private fun downloadAndSave(picUrl: String) {
        // Only URLs starting with "http" are handled, which includes https. The user confirms
        // first, then a plain background thread does the download, because network access is not
        // allowed on the main thread.
        if (!TextUtils.isEmpty(picUrl) && picUrl.startsWith("http")) {
            val context = this@ContainerActivity
            AlertDialog.Builder(context)
                .setMessage("是否保存当前图片？")
                .setPositiveButton("保存") { _, _ ->
                    Thread {
                        var inputStream: InputStream? = null
                        var fos: OutputStream? = null
                        try {
                            val url = URL(picUrl)
                            val conn = url.openConnection() as HttpURLConnection
                            conn.connectTimeout = 5 * 1000
                            conn.requestMethod = "GET"
                            // Only a 200 response is saved; any other status ends quietly without
                            // a toast. If decoding yields no bitmap, compress throws, and the
                            // failure toast is shown.
                            if (conn.responseCode == 200) {
                                inputStream = conn.inputStream
                                val bitmap = BitmapFactory.decodeStream(inputStream)
                                // On Android Q and later the image is inserted into MediaStore
                                // under Pictures with IS_PENDING set to 1. The flag is cleared
                                // after the PNG is written, so the entry is not shown as complete
                                // while it is being filled.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    val contentValues = ContentValues()
                                    val imgName = System.currentTimeMillis().toString() + ".png"
                                    contentValues.put(
                                        MediaStore.Images.Media.DISPLAY_NAME,
                                        imgName
                                    )
                                    contentValues.put(
                                        MediaStore.Images.Media.MIME_TYPE, "image/*"
                                    )
                                    contentValues.put(
                                        MediaStore.Images.Media.RELATIVE_PATH,
                                        Environment.DIRECTORY_PICTURES
                                    )
                                    contentValues.put(MediaStore.Images.Media.IS_PENDING, 1)

                                    val insertUri: Uri = context.contentResolver.insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues
                                    )!!

                                    fos = context.contentResolver.openOutputStream(insertUri)

                                    bitmap.compress(
                                        Bitmap.CompressFormat.PNG, 100, fos!!
                                    )

                                    contentValues.clear()
                                    contentValues.put(
                                        MediaStore.Images.Media.IS_PENDING, 0
                                    )
                                    context.contentResolver.update(
                                        insertUri, contentValues, null, null
                                    )
                                } else {
                                    // Before Q the PNG is first written to filesDir under a
                                    // millisecond timestamp name, then copied into MediaStore with
                                    // insertImage. A scan broadcast is sent for the file.
                                    val path = context.filesDir.toString() + File.separator + System.currentTimeMillis()
                                    fos = FileOutputStream(File(path))
                                    bitmap.compress(
                                        Bitmap.CompressFormat.PNG, 100, fos
                                    )
                                    fos.flush()

                                    MediaStore.Images.Media.insertImage(
                                        context.contentResolver, path, File(path).name, null
                                    )
                                    context.sendBroadcast(
                                        Intent(
                                            Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(
                                                File(
                                                    path
                                                )
                                            )
                                        )
                                    )
                                }
                                context.runOnUiThread {
                                    Toast.makeText(
                                        context, "图片保存成功", Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        } catch (e: Exception) {
                            // The failure toast is skipped once the activity is destroyed.
                            if (!context.isDestroyed) {
                                context.runOnUiThread {
                                    Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }
                            e.printStackTrace()
                        } finally {
                            // Both streams are closed whether the save succeeded or failed; errors
                            // while closing are only printed.
                            try {
                                inputStream?.close()
                                fos?.close()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }.start()
                }
                .setNeutralButton("取消") { _, _ -> }
                .show()
        }
    }


    /**
     * If the picker cannot be started, the page gets null right away, so its file input does not
     * stay waiting.
     */
    private fun openGallery() {
        try {
            val intent = Intent(Intent.ACTION_PICK)
            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*") // 设置你的MIME类型
            startActivityForResult(intent, GALLERY_REQUEST_CODE)
        } catch (e: Exception) {
            e.printStackTrace()
            mUploadMessages?.onReceiveValue(null)
            mUploadMessages = null
        }
    }

    /**
     * Creates a temp file, exposes it through a FileProvider URI and asks the camera app to write
     * the photo there. The authority passed to getUriForFile must match a FileProvider declared
     * for this package, or getUriForFile throws.
     */
    fun openCamera() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Answers the page with null when no camera app can handle the intent or no file is made.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // 创建一个文件来保存图片
            val photoFile: File? = createImageFile()
            if (photoFile != null) {
                // 获取文件的Uri
                val photoURI = FileProvider.getUriForFile(
                    this, "${packageName}.fileprovider", photoFile
                )
                // Stored so that onActivityResult can return this URI once the camera reports
                // success.
                mCapturedImageURI = photoURI
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)

                // Grants the camera app write access to the content URI it receives.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                // 启动相机 Activity
                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE)
                return
            }
        }
        mUploadMessages?.onReceiveValue(null)
        mUploadMessages = null
    }

    /**
     * Makes a uniquely named temp file such as IMG_20240101_120000_<random>.jpg in the external
     * cache dir; an IOException yields null, and openCamera then answers the page with null.
     */
    private fun createImageFile(): File? {
        val timeStamp: String = SimpleDateFormat(
            "yyyyMMdd_HHmmss", Locale.getDefault()
        ).format(Date())
        val imageFileName = "IMG_${timeStamp}_"
        val storageDir = externalCacheDir
        return try {
            File.createTempFile(imageFileName, ".jpg", storageDir)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Asks for media permissions and, once granted, saves the image from a data URL to the gallery
     * with a millisecond timestamp as title. Nothing is shown to the user on either outcome.
     */
    private fun downloadQRCodeImage(context: Context, url: String) {

        XXPermissions.with(context)
            .permission(Permission.READ_MEDIA_IMAGES, Permission.WRITE_EXTERNAL_STORAGE)
            .request(object : OnPermissionCallback {
                override fun onGranted(permissions: MutableList<String>, allGranted: Boolean) {
                    // 解码 data:image 的 Base64 内容并保存到相册
                    val bytes = Base64.decode(url.substringAfter(","), Base64.DEFAULT)
                    val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                    MediaStore.Images.Media.insertImage(
                        context.contentResolver, bitmap, System.currentTimeMillis().toString(), null
                    )
                }
            })
    }

    /**
     * Sends the page's JSON body together with the captcha cookies; the result arrives through the
     * registerResponse observer.
     */
    fun registerAccount(requestBody: String) {
        viewModel.userRegister(cookieReg, requestBody)
    }

    /**
     * Same as registerAccount but for login; the result arrives through the loginResponse
     * observer.
     */
    fun loginAccount(requestBody: String) {
        viewModel.userLogin(cookieReg, requestBody)
    }

    /**
     * Pushes the cached API base URL plus chat and image URLs to the page, falling back to fixed
     * defaults when the chat or image keys are empty. After a 1.5-second pause it sends the
     * one-time popup event.
     */
    private fun setupApiDomain() {
        // 下发接口域名给Web，延迟后通知Web弹出消息
        scopeLife {
            val baseUrl = cacheDiskUtils.getString("baseUrl")
            LogUtils.d("setupApiDomain ${baseUrl}")

            val chatApi = if (cacheDiskUtils.getString("chat_api").isNullOrEmpty()) "http://chat-api.example"
            else cacheDiskUtils.getString("chat_api")
            val chatImgUrl = if (cacheDiskUtils.getString("img_api").isNullOrEmpty()) "http://chat-img.example"
            else cacheDiskUtils.getString("img_api")
            val baseUrlObject = mapOf(
                "apiUrl" to baseUrl,
                "chatUrl" to chatApi,
                "chatImgUrl" to chatImgUrl
            )
            // The domains are sent before the delay, so the page has them before the popup event
            // arrives.
            updateBaseApiUrl(baseUrlObject)
            delay(1500)
            sendEventPopupMessage()
        }
    }

    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms. Ticks come every second but do nothing; only onFinish
     * runs the version check again.
     */
    private fun countDownShowPopupUpdateAgain() {
        // 设置倒计时
        // 这里设置为12小时
        val countdownTime = 12 * 60 * 60 * 1000L

        // 创建CountDownTimer对象
        countdownTimer = object : CountDownTimer(countdownTime, 1000L) {
            override fun onTick(millisUntilFinished: Long) {}

            override fun onFinish() {
                viewModel.checkVersion()
            }
        }
        // 开始倒计时
        countdownTimer?.start()
    }

    /**
     * Sent at most once per activity instance. The flag is set before the script runs, so the
     * update-dialog callback and setupApiDomain cannot both send it.
     */
    fun sendEventPopupMessage() {
        if (isShownPopupMessage) {
            return
        }
        isShownPopupMessage = true
        val jsCode =
            "transferData('${GsonUtils.toJson(mapOf("event" to "show-message-popup"))}');"
        LogUtils.d("jsCode $jsCode")
        webView.evaluateJavascript(jsCode) {
            LogUtils.d("evaluateJavascript>>> $it")
        }
    }

    /**
     * Wraps the domains in a set-base-domain event, escaped the same way as the login and register
     * events.
     */
    private fun updateBaseApiUrl(baseUrlObject: Map<String, String>) {
        val jsCode =
            "transferData('${
                GsonUtils.toJson(
                    mapOf("event" to "set-base-domain", "data" to baseUrlObject)
                ).replace("\\", "\\\\").replace("'", "\\'")
            }');"
        LogUtils.d("jsCode $jsCode")
        webView.evaluateJavascript(jsCode) {
            LogUtils.d("evaluateJavascript>>> $it")
        }
    }

    /**
     * The _t query value changes on every call, so each request asks for a new captcha. Example:
     * Set-Cookie headers "a=1; Path=/" and "b=2; HttpOnly" give cookieReg "a=1; b=2". The image is
     * sent as NO_WRAP Base64, which keeps it on one line inside the JS string; an empty body sends
     * an empty string.
     */
    fun requestShowImageCaptcha() {
        val baseUrl = cacheDiskUtils.getString("baseUrl")
        val captchaUrl =
            "$baseUrl/app-api/v/vCode?m=reg&_t=${System.currentTimeMillis()}"
        scopeNetLife(
            dispatcher = Dispatchers.IO
        ) {
            // 请求图形验证码，保存会话 Cookie 并把图片交给Web展示
            val response = Get<Response>(captchaUrl).await()
            cookieReg = response.headers("Set-Cookie").joinToString("; ") { it.substringBefore(";") }
            val image = Base64.encodeToString(response.body?.bytes() ?: ByteArray(0), Base64.NO_WRAP)
            val jsCode =
                "transferData('${GsonUtils.toJson(mapOf("event" to "show-image-captcha", "data" to image))}');"
            runOnUiThread {
                webView.evaluateJavascript(jsCode, null)
            }
        }
    }

    /**
     * Reached from a tap on the countdown or from the end of the countdown. The status bar colour
     * is restored and full screen ends. The connectivity receiver is registered only the first
     * time. When offline, a dialog offers the system settings.
     */
    fun hideSplashImage() {
        splashImage.apply {
            post {
                visibility = View.GONE
                remainSecond.visibility = View.GONE
            }
        }
        runOnUiThread {
            if (statusBarColor != null) {
                window.statusBarColor = Color.parseColor(statusBarColor)
            }
            ScreenUtils.setNonFullScreen(this@ContainerActivity)
        }

        // CONNECTIVITY_ACTION broadcasts are received only after the splash is gone, so
        // reconnect-triggered version checks cannot start during the splash.
        if (!networkReceiverRegistered) {
            val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            registerReceiver(networkStateReceiver, filter)
            networkReceiverRegistered = true
        }


        // Refreshed here so the receiver's next broadcast is compared against the current state.
        isConnected = NetworkUtils.isConnected()
        LogUtils.d("NetworkUtils.isConnected $isConnected")
        if (!isConnected) {
            XPopup.Builder(this@ContainerActivity)
                .isDestroyOnDismiss(true)
                .dismissOnTouchOutside(false)
                .dismissOnBackPressed(false)
                .asConfirm("错误", "请您检查网络链接是否正常", "取消", "前往设置", {
                    startActivity(Intent(Settings.ACTION_SETTINGS))
                }, null, false)
                .show()
        }
    }

    /**
     * Colours are ignored while the splash is visible and are not stored either. An unparsable
     * value such as "#fff" makes parseColor throw; the exception is caught, and statusBarColor
     * keeps its previous value because the assignment comes after the parse.
     */
    fun updateStatusBarColor(color: String?) {
        if (color.isNullOrEmpty()) {
            return
        }
        if (splashImage.visibility != View.VISIBLE) {
            try {
                window.statusBarColor = Color.parseColor(color)
                statusBarColor = color
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Always switches to the bundle in filesDir, even if it did not exist at startup. firstLoad is
     * reset so the domains are pushed again after this load.
     */
    fun reload() {
        currentUrl = "file://$localPath"
        firstLoad = true
        webView.loadUrl(currentUrl)
    }

    override fun onResume() {
        super.onResume()
        webView.onResume()

        LogUtils.d("onResume>>>")
        if (splashImage.visibility == View.VISIBLE) {
            // The loop counts 2, 1, 0. Each step waits one second and then shows "2s", "1s" and
            // "0s", so the splash is hidden about three seconds after each resume. A pause and
            // resume starts the count again from 2.
            splashScope = scopeLife {
                for (second in 2 downTo 0) {
                    remainSecond.visibility = View.VISIBLE
                    delay(1000)
                    remainSecond.text = "${second}s"
                }
                hideSplashImage()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (splashImage.visibility == View.VISIBLE) {
            // Cancelling here stops the countdown in the background; onResume starts a new one.
            splashScope.cancel()
        }
        webView.onPause()
    }

    override fun onBackPressed() {
        // Back moves through the WebView's history first and leaves the activity only when there
        // is no page to go back to.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Answers a pending file chooser from gallery or camera results. It opens a scanned URL from
     * request code 16 in WebViewActivity, and finally answers anything still pending with null.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == GALLERY_REQUEST_CODE && mUploadMessages != null) {
            if (resultCode == RESULT_OK) {
                // 处理从相册中选择文件的返回结果
                if (data != null) {
                    // A single pick comes in data.data; several picks come in clipData and are
                    // converted by ClipDataWrapper.clipDataToArray.
                    val result =
                        data.data?.let { arrayOf(it) } ?: ClipDataWrapper.clipDataToArray(
                            data.clipData
                        )
                    mUploadMessages?.onReceiveValue(result)
                }
            } else {
                mUploadMessages?.onReceiveValue(null) // 取消选择文件
            }
            mUploadMessages = null
        } else if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK) {
            // 处理从相机中捕获的照片的返回结果
            if (mUploadMessages != null && mCapturedImageURI != null) {
                mUploadMessages?.onReceiveValue(arrayOf(mCapturedImageURI!!))
                mUploadMessages = null
            }
        }
        when (resultCode) {
            Activity.RESULT_OK -> {

                // 扫码页面返回的结果
                if (data != null && requestCode == 16) {
                    val bundle = data.extras
                    if (bundle != null) {
                        val result = bundle.getString("code")
                        LogUtils.d("code >>> $result")
                        try {
                            if (URLUtil.isNetworkUrl(result)) {
                                val intent =
                                    Intent(this@ContainerActivity, WebViewActivity::class.java)
                                intent.putExtra("url", result)
                                startActivity(intent)
                            } else {
                                ToastUtils.showShort("无效URL，无法打开")
                            }
                        } catch (e: Exception) {
                            ToastUtils.showShort("无效的二维码")
                        }
                    }
                }
            }
        }
        // 取消选择文件
        mUploadMessages?.onReceiveValue(null)
        mUploadMessages = null

    }

    override fun onDestroy() {
        // Cancels the recheck timer. The receiver is unregistered only when it was registered,
        // because unregisterReceiver throws for a receiver that is not registered.
        countdownTimer?.cancel()
        if (networkReceiverRegistered) {
            unregisterReceiver(networkStateReceiver)
        }
        super.onDestroy()
    }
}
