/*
 * Drives ContainerActivity under Robolectric against a MockWebServer on port 8080. The routes map
 * is read on each request, so a test can change a path's answer partway through, and every request
 * is recorded for counting. Time is moved by hand: advance steps the main looper's clock in 500 ms
 * slices, waitFor polls real time while idling the looper so IO work can post back, and click
 * presses a dialog button and then runs what it posted. Gallery serves as the media provider when
 * an image is saved.
 */
package com.meldavan.container

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.database.Cursor
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.ScreenUtils
import com.blankj.utilcode.util.Utils
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.meldavan.container.ui.ContainerActivity
import com.meldavan.container.ui.ScanActivity
import com.meldavan.container.ui.web.ContainerBridge
import com.meldavan.container.ui.web.WebViewActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** The app's jobs, each through ContainerActivity as it starts; okhttp's MockWebServer plays the API on the configured domain. */
@RunWith(RobolectricTestRunner::class)
class ContainerActivityTest {

    /**
     * Getters, so each use fetches the current application and cache instance.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val cache get() = CacheDiskUtils.getInstance("cache")
    private val server = MockWebServer()
    /**
     * Routes are keyed by encoded path alone, so query strings do not matter; a path with no route
     * answers 404.
     */
    private val routes = mutableMapOf<String, () -> MockResponse>()
    /**
     * Copy-on-write, because the dispatcher appends on MockWebServer threads while tests read on
     * the test thread.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()

    @Before
    fun setUp() {
        // Utils.init must come first, since the cache and toast utilities depend on it.
        Utils.init(app)
        // The disk cache outlives a single activity, so baseUrl and version left by the previous
        // test are cleared.
        cache.clear()
        // The defaults are a healthy domain and update_method 0, which offers no update.
        routes["/app-api/health"] = { MockResponse() }
        routes["/app-api/v/version"] = { json("""{"update_method":0}""") }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The lambda runs for each request, so a route reassigned mid-test answers the
                // very next call.
                return routes[request.requestUrl!!.encodedPath]?.invoke() ?: MockResponse().setResponseCode(404)
            }
        }
        // A fixed port, rather than a random one, lets the configured domain reach this server.
        server.start(8080)
    }

    @After
    fun tearDown() = server.shutdown()

    // The splash counts down 2s, 1s, 0s, then the normal screen returns and the receiver is registered.
    @Test
    fun splashCountsDownThenEndsFullScreen() {
        val activity = start()
        val countdown = activity.findViewById<TextView>(R.id.remainSecond)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splash).visibility)
        assertEquals(View.VISIBLE, countdown.visibility)
        assertTrue(ScreenUtils.isFullScreen(activity))
        // One second in, the countdown reads 2s; two more seconds end the splash.
        advance(1000)
        assertEquals("2s", countdown.text.toString())
        advance(2000)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
        assertEquals(View.GONE, countdown.visibility)
        assertFalse(ScreenUtils.isFullScreen(activity))
        assertTrue(shadowOf(app).registeredReceivers.any { it.intentFilter.hasAction(ConnectivityManager.CONNECTIVITY_ACTION) })
        // With the default routes neither an update offer nor a failure popup appears.
        assertNull(ShadowDialog.getLatestDialog())
    }

    // A tap skips the countdown; offline, a popup offers the settings.
    @Test
    fun tapSkipsSplashAndOfflineOffersSettings() {
        val activity = start()
        // The network is cleared after start but before the tap, so the check made when the splash
        // ends finds it offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        activity.findViewById<View>(R.id.remainSecond).performClick()
        // advance(0) still runs tasks that are already due, such as ending the splash after the
        // tap.
        advance(0)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splash).visibility)
        val popup = dialog()
        assertEquals("请您检查网络链接是否正常", popup.message())
        click(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    // The bundled page, its first finished load, the message popup once, and the filesDir copy.
    @Test
    fun pageLoadsAndHearsDomainThenPopupOnce() {
        // A 500 raises no exception, so the probe ends with isDomainAliveNull, which gives the
        // test something to wait on.
        routes["/app-api/health"] = { MockResponse().setResponseCode(500) }
        val activity = start()
        waitFor { activity.viewModel.isDomainAliveNull.value == true }
        val web = shadowOf(activity.webView)
        assertEquals("file:///android_asset/h5_fh/index.html", web.lastLoadedUrl)
        // Robolectric does not finish page loads, so the test calls onPageFinished itself.
        web.webViewClient.onPageFinished(activity.webView, web.lastLoadedUrl)
        advance(0)
        assertTrue(web.lastEvaluatedJavascript.contains("set-base-domain"))
        // The message popup follows 1500 ms after the first finished load.
        advance(1500)
        assertTrue(web.lastEvaluatedJavascript.contains("show-message-popup"))

        // Once a copy exists in filesDir/h5_fh, it is loaded instead of the asset page.
        val copy = File(app.filesDir, "h5_fh/index.html").apply { parentFile!!.mkdirs(); writeText("copy") }
        bridge(activity).reload()
        assertEquals("file://$copy", web.lastLoadedUrl)
        web.webViewClient.onPageFinished(activity.webView, web.lastLoadedUrl)
        advance(1500)
        // After a second load the last script is still set-base-domain, so the popup is not sent
        // again.
        assertTrue(web.lastEvaluatedJavascript.contains("set-base-domain"))
        // A new activity also loads the filesDir copy.
        assertEquals("file://$copy", shadowOf(start().webView).lastLoadedUrl)
    }

    // No live line, then a timeout, each retried from its popup, then the live line is handed to the page.
    @Test
    fun apiLineRetriesUntilLiveDomain() {
        routes["/app-api/health"] = { MockResponse().setResponseCode(500) }
        val activity = start()
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertTrue(dialog().message().startsWith("当前线路可能存在屏蔽"))
        // NO_RESPONSE keeps the socket open with no reply, so the 5 s read timeout fires and the
        // popup reports a timeout.
        routes["/app-api/health"] = { MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE) }
        click(AlertDialog.BUTTON_POSITIVE)
        // The 15 s waitFor limit comfortably covers the 5 s timeout.
        waitFor { dialog().message() == "连接超时" }
        routes["/app-api/health"] = { MockResponse() }
        // The popup's button retries the probe, which succeeds now.
        click(AlertDialog.BUTTON_POSITIVE)
        waitFor { shadowOf(activity.webView).lastEvaluatedJavascript?.contains("set-base-domain") == true }
        assertEquals("http://localhost:8080", cache.getString("baseUrl"))
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("\"apiUrl\":\"http://localhost:8080\""))
    }

    // A refused connection shows the network-permission popup, which opens the app's details.
    @Test
    fun refusedConnectionOffersAppDetails() {
        // With the server down before start, the connection is refused and ConnectException picks
        // the network-permission popup.
        server.shutdown()
        val activity = start()
        waitFor { ShadowDialog.getLatestDialog() != null }
        assertEquals("请您检查对该应用访问的网络权限", dialog().message())
        click(AlertDialog.BUTTON_POSITIVE)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.fh.container", settings.dataString)
    }

    // A newer version offers the update, which unpacks the bundle, records the version and reloads.
    @Test
    fun updateDownloadsBundleAndReloads() {
        // With no cached version, method 2 with 539 is offered.
        publish(2, 539)
        // A 404 makes update throw before unzip, so afterwards there is neither a folder nor a
        // version.
        routes["/bundle.zip"] = { MockResponse().setResponseCode(404) }
        val activity = start()
        waitFor { ShadowDialog.getLatestDialog() != null }
        click(AlertDialog.BUTTON_POSITIVE)
        waitFor { toast() == "更新失败" }
        assertFalse(File(app.filesDir, "h5_fh").exists())
        assertNull(cache.getString("version"))

        routes["/bundle.zip"] = { MockResponse().setBody(Buffer().write(zip("index.html" to "v539"))) }
        // Pressing the same dialog's button again retries with a valid archive that holds
        // index.html.
        click(AlertDialog.BUTTON_POSITIVE)
        val page = File(app.filesDir, "h5_fh/index.html")
        // The reload targets the unpacked file, so the filesDir copy is used once it exists.
        waitFor { shadowOf(activity.webView).lastLoadedUrl == "file://$page" }
        assertEquals("v539", page.readText())
        assertEquals("539", cache.getString("version"))
    }

    // No dialog for a version that is not newer, nor for another update_method.
    @Test
    fun noUpdateDialogUnlessNewerMethodTwo() {
        cache.put("version", "539")
        // A cached 539 equals the published 539, so it is not newer.
        publish(2, 539)
        // Waiting for checkVersion makes sure the decision has been made before the no-dialog
        // assertion.
        waitFor { start().viewModel.checkVersion.value != null }
        // Method 1 gets no dialog even with a newer number.
        publish(1, 540)
        waitFor { start().viewModel.checkVersion.value != null }
        assertNull(ShadowDialog.getLatestDialog())
    }

    // Closing sends the message popup and asks again after 12 hours.
    @Test
    fun closingUpdateAsksAgainAfterTwelveHours() {
        publish(2, 539)
        val activity = start()
        waitFor { ShadowDialog.getLatestDialog() != null }
        click(AlertDialog.BUTTON_NEGATIVE)
        // The negative button runs onClose, which sends the message popup.
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("show-message-popup"))
        assertEquals(1, requests.count { it.path == "/app-api/v/version" })
        // idleFor jumps the main looper 12 hours in one go, which fires the delayed recheck.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(12))
        waitFor { requests.count { it.path == "/app-api/v/version" } == 2 }
    }

    // A reconnect after being offline asks for the version again.
    @Test
    fun reconnectAsksVersionAgain() {
        val activity = start()
        waitFor { activity.viewModel.checkVersion.value != null }
        // Ending the splash registers the connectivity receiver that the broadcasts below reach.
        activity.findViewById<View>(R.id.remainSecond).performClick()
        advance(0)
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The live network is saved first so that it can be restored after going offline.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        connectivity.setActiveNetworkInfo(null)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        advance(0)
        connectivity.setActiveNetworkInfo(online)
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        // A second version request shows that the reconnect asked again.
        waitFor { requests.count { it.path == "/app-api/v/version" } == 2 }
    }

    // The captcha image goes to the page and its cookies are kept for register and login.
    @Test
    fun captchaKeepsCookieAndShowsImage() {
        // Two Set-Cookie headers with attributes; only their name=value parts are kept, joined by
        // "; ".
        routes["/app-api/v/vCode"] = {
            MockResponse().addHeader("Set-Cookie", "SESSION=s1; Path=/").addHeader("Set-Cookie", "lang=zh; HttpOnly")
                .setBody(Buffer().write(byteArrayOf(1, 2, 3)))
        }
        val activity = ready()
        bridge(activity).requestShowImageCaptcha()
        waitFor { shadowOf(activity.webView).lastEvaluatedJavascript.contains("show-image-captcha") }
        // The bytes 1, 2, 3 reach the page base64-encoded as AQID.
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("\"data\":\"AQID\""))
        assertEquals("SESSION=s1; lang=zh", activity.cookieReg)
    }

    // The body goes with the captcha cookie; tokens come from the second cookie and the header, or the body.
    @Test
    fun registerSendsResultToPage() {
        val activity = ready()
        // Set directly so the test does not need a captcha request.
        activity.cookieReg = "SESSION=s1"
        // With a second Set-Cookie and a tokenChat header, these override the body: token abc
        // comes from the second cookie's value and tokenChat tc from the header.
        routes["/app-api/v/user/reg"] = {
            MockResponse().addHeader("Set-Cookie", "SESSION=s1").addHeader("Set-Cookie", "token=abc; Path=/")
                .addHeader("tokenChat", "tc").setBody("""{"token":"x","tokenChat":"y"}""")
        }
        assertEquals(
            """{"status":"success","message":"","token":"abc","tokenChat":"tc"}""",
            pageResult(activity, "user-register-result") { bridge(activity).registerAccount("""{"username":"amy"}""") })
        // The request carries the captcha cookie and the page's body unchanged.
        val sent = requests.last()
        assertEquals("SESSION=s1", sent.getHeader("Cookie"))
        assertEquals("""{"username":"amy"}""", sent.body.readUtf8())

        // Without those headers the tokens are taken from the JSON body.
        routes["/app-api/v/user/reg"] = { json("""{"token":"x","tokenChat":"y"}""") }
        assertEquals(
            """{"status":"success","message":"","token":"x","tokenChat":"y"}""",
            pageResult(activity, "user-register-result") { bridge(activity).registerAccount("{}") })
        // A 400 becomes a failed result that carries the body's message and empty tokens.
        routes["/app-api/v/user/reg"] = { json("""{"message":"验证码错误"}""").setResponseCode(400) }
        assertEquals(
            """{"status":"failed","message":"验证码错误","token":"","tokenChat":""}""",
            pageResult(activity, "user-register-result") { bridge(activity).registerAccount("{}") })
    }

    // Login hands the page the server's map, or its message on failure.
    @Test
    fun loginSendsResultToPage() {
        val activity = ready()
        routes["/app-api/v/user/login"] = { json("""{"token":"t1"}""") }
        // On success the server's JSON map is wrapped under "response".
        assertEquals(
            """{"status":"success","message":"","response":{"token":"t1"}}""",
            pageResult(activity, "user-login-result") { bridge(activity).loginAccount("{}") })
        // On failure the same map is sent, and its message is also copied to the top level.
        routes["/app-api/v/user/login"] = { json("""{"message":"密码错误"}""").setResponseCode(401) }
        assertEquals(
            """{"status":"failed","message":"密码错误","response":{"message":"密码错误"}}""",
            pageResult(activity, "user-login-result") { bridge(activity).loginAccount("{}") })
    }

    // The page's status-bar colour applies once the splash is gone; an invalid one is ignored.
    @Test
    fun statusBarColourFromPage() {
        val activity = start()
        // During the splash the colour stays #f8f8f8, and it stays that way after the splash ends,
        // so a request made during the splash is not replayed.
        bridge(activity).updateStatusBarColor("#3366cc")
        assertEquals(Color.parseColor("#f8f8f8"), activity.window.statusBarColor)
        activity.findViewById<View>(R.id.remainSecond).performClick()
        advance(0)
        assertEquals(Color.parseColor("#f8f8f8"), activity.window.statusBarColor)
        bridge(activity).updateStatusBarColor("#3366cc")
        // A colour that cannot be parsed leaves the last valid one in place.
        bridge(activity).updateStatusBarColor("not a colour")
        assertEquals(Color.parseColor("#3366cc"), activity.window.statusBarColor)
    }

    // The gallery's pick, several through clip data, a cancel, or no gallery app reach the page's callback.
    @Test
    fun fileInputGetsGalleryPick() {
        val activity = start()
        val results = mutableListOf<List<Uri>?>()
        val a = Uri.parse("content://media/1")
        val b = Uri.parse("content://media/2")
        // Three rounds: a single data uri, clip data holding two uris, and a cancel.
        for ((resultCode, data) in listOf(
            Activity.RESULT_OK to Intent().setData(a),
            Activity.RESULT_OK to Intent().apply { clipData = ClipData.newRawUri("", a).apply { addItem(ClipData.Item(b)) } },
            Activity.RESULT_CANCELED to null
        )) {
            choose(activity, false) { results += it?.toList() }
            val pick = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_PICK, pick.intent.action)
            assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.data)
            assertEquals("image/*", pick.intent.type)
            // receiveResult delivers the gallery's reply to the activity's onActivityResult.
            shadowOf(activity).receiveResult(pick.intent, resultCode, data)
        }
        // checkActivities(true) makes a start fail when nothing resolves the intent, so with no
        // gallery app the callback gets null.
        shadowOf(app).checkActivities(true)
        choose(activity, false) { results += it?.toList() }
        // In order: [a], [a, b], null for the cancel and null for the missing gallery.
        assertEquals(listOf(listOf(a), listOf(a, b), null, null), results)
    }

    // A capture input gets the camera's file after the permission; no camera app, a cancel or a denial give null,
    // and a later result, here the scan's, answers none of them again.
    @Test
    fun captureInputGetsCameraFile() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = start()
        val results = mutableListOf<List<Uri>?>()
        // No camera app is registered yet, so this chooser gets null at once.
        choose(activity, true) { results += it?.toList() }
        addCamera()
        choose(activity, true) { results += it?.toList() }
        val capture = shadowOf(activity).nextStartedActivityForResult.intent
        @Suppress("DEPRECATION")
        val output = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        assertEquals("com.fh.container.fileprovider", output.authority)
        // RESULT_OK with no data still yields the file, because its uri was chosen before the
        // capture.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null)
        choose(activity, true) { results += it?.toList() }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_CANCELED, null)
        // Request 16 is the scan's code; its result must not reach a file callback that has
        // already been answered.
        val scan = Intent("scan").also { activity.startActivityForResult(it, 16) }
        val scanReturns = { shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("code", "hello")) }
        scanReturns()
        // After the denial the chooser gets null, and the second scan result must not add another
        // entry.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        choose(activity, true) { results += it?.toList() }
        scanReturns()
        // In order: no camera, the captured file, the cancel and the denial.
        assertEquals(listOf(null, listOf(output), null, null), results)
    }

    // Http(s) links and non-image downloads open outside; a data:image download is saved to the gallery.
    @Test
    fun linksAndDownloads() {
        val activity = start()
        val client = shadowOf(activity.webView).webViewClient
        // true means the WebView does not load the link itself; the link starts an outside
        // activity instead.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/a")))
        assertEquals(Uri.parse("https://example.com/a"), shadowOf(activity).nextStartedActivity.data)
        // file: URLs stay in the WebView and start nothing.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("file:///android_asset/h5_fh/a.html")))
        assertNull(shadowOf(activity).nextStartedActivity)

        val downloads = shadowOf(activity.webView).downloadListener
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // A base64 data:image download is inserted into the external images collection.
        downloads.onDownloadStart("data:image/png;base64,AQID", "", "", "image/png", 3)
        assertTrue(shadowOf(app.contentResolver).insertStatements.any { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI })
        downloads.onDownloadStart("https://example.com/a.zip", "", "", "application/zip", 3)
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
    }

    // A long-pressed image is saved to the gallery after the prompt; a phone number is copied.
    @Test
    fun longPressSavesImageOrCopies() {
        routes["/pic.png"] = { MockResponse().setBody(Buffer().write(png())) }
        // Registers Gallery under the MediaStore authority, so the insert and the file write go to
        // its temporary file.
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        val activity = start()
        val web = shadowOf(activity.webView)
        // Sets what the long press is reported to have hit.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "http://localhost:8080/pic.png"))
        web.onLongClickListener.onLongClick(activity.webView)
        assertEquals("是否保存当前图片？", dialog().message())
        click(AlertDialog.BUTTON_POSITIVE)
        waitFor { toast() == "图片保存成功" }
        assertEquals("image/*", shadowOf(app.contentResolver).insertStatements.single().contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertTrue(Gallery.saved.length() > 0)

        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.PHONE_TYPE, "10086"))
        web.onLongClickListener.onLongClick(activity.webView)
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("10086", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("复制成功", toast())
    }

    // The scan page decodes the camera's QR picture; a URL opens in WebViewActivity, other text is refused.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun scanOpensUrlInAppBrowser() {
        // The camera must resolve or ScanActivity finishes at once; native graphics mode gives
        // BitmapFactory real pixels to decode.
        addCamera()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val activity = start()
        bridge(activity).scanQRCode()
        val scanRequest = shadowOf(activity).nextStartedActivityForResult
        assertEquals(16, scanRequest.requestCode)
        // Robolectric does not launch started activities, so the scan page is built here from the
        // captured intent.
        val scan = Robolectric.buildActivity(ScanActivity::class.java, scanRequest.intent).setup().get()
        val camera = shadowOf(scan).nextStartedActivityForResult.intent
        // The camera never runs, so the test writes the QR picture into the temporary file itself.
        val photo = scan.externalCacheDir!!.listFiles()!!.single { it.name.startsWith("SCAN_") }
        photo.writeBytes(qr("http://localhost:8080/news"))
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, null)
        assertTrue(scan.isFinishing)
        // Hands the scan page's result back under request 16.
        shadowOf(activity).receiveResult(scanRequest.intent, shadowOf(scan).resultCode, shadowOf(scan).resultIntent)
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, browser.component!!.className)
        val page = Robolectric.buildActivity(WebViewActivity::class.java, browser).setup().get()
        val webView = page.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals("http://localhost:8080/news", shadowOf(webView).lastLoadedUrl)

        // Text that is not a URL gets a toast instead of a browser.
        shadowOf(activity).receiveResult(scanRequest.intent, Activity.RESULT_OK, Intent().putExtra("code", "hello"))
        advance(0)
        assertEquals("无效URL，无法打开", toast())
    }

    // Back walks the page history first, then leaves.
    @Test
    fun backWalksHistoryThenLeaves() {
        val activity = start()
        shadowOf(activity.webView).setCanGoBack(true)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(activity.webView).setCanGoBack(false)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    /**
     * Each call builds a new activity and takes it through setup's lifecycle steps.
     */
    private fun start(): ContainerActivity = Robolectric.buildActivity(ContainerActivity::class.java).setup().get()

    /** Started, its version asked, the splash gone and the message popup sent. */
    private fun ready() = start().apply {
        waitFor { viewModel.checkVersion.value != null }
        // 3000 ms covers the splash countdown and the 1500 ms popup delay.
        advance(3000)
    }

    private fun bridge(activity: ContainerActivity) =
        shadowOf(activity.webView).getJavascriptInterface("ContainerBridge") as ContainerBridge

    /** Moves the clock on in steps, so that each task that a task posts runs at its own time. */
    private fun advance(ms: Long) {
        // advance(1200) runs steps of 500, 500 and 200 ms, and advance(0) runs a single 0 ms step
        // that only runs due tasks.
        for (step in 0..ms / 500) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(500, ms - step * 500)))
    }

    private fun waitFor(condition: () -> Boolean) {
        // Real time is used because network replies arrive on OkHttp and coroutine threads that
        // the looper's clock does not drive.
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            // Idling lets posted LiveData values and runOnUiThread blocks reach the main thread.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** The data of the page event that [action] leads to. */
    private fun pageResult(activity: ContainerActivity, event: String, action: () -> Unit): String {
        // Comparing against the previous script shows when a new one has been evaluated.
        val before = shadowOf(activity.webView).lastEvaluatedJavascript
        action()
        waitFor { shadowOf(activity.webView).lastEvaluatedJavascript != before }
        val js = shadowOf(activity.webView).lastEvaluatedJavascript
        assertTrue(js, js.contains(event))
        // For a script ending in "data":{...}}'), this returns the {...} part.
        return js.substringAfter("\"data\":").substringBeforeLast("}')")
    }

    /** The latest toast's text; ToastUtils shows it in a view of its own. */
    private fun toast() = ShadowToast.getTextOfLatestToast()
        ?: ShadowToast.getLatestToast()?.view?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun click(button: Int) {
        // The button works on the latest dialog, and advance(0) then runs what the click posted.
        dialog().getButton(button).performClick()
        advance(0)
    }

    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * The bundle url points back at this server's /bundle.zip route.
     */
    private fun publish(updateMethod: Int, versionNum: Int) {
        routes["/app-api/v/version"] = {
            json("""{"update_method":$updateMethod,"version_num":$versionNum,"url":"http://localhost:8080/bundle.zip"}""")
        }
    }

    /**
     * use closes the ZipOutputStream, which writes the archive's central directory before
     * toByteArray reads the bytes.
     */
    private fun zip(vararg files: Pair<String, String>) = ByteArrayOutputStream().also { bytes ->
        ZipOutputStream(bytes).use { zip ->
            files.forEach { (name, text) -> zip.putNextEntry(ZipEntry(name)); zip.write(text.toByteArray()) }
        }
    }.toByteArray()

    /**
     * Registering an activity for ACTION_IMAGE_CAPTURE makes resolveActivity succeed.
     */
    private fun addCamera() = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(MediaStore.ACTION_IMAGE_CAPTURE),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "camera"; name = "Camera" } })

    private fun choose(activity: ContainerActivity, capture: Boolean, callback: ValueCallback<Array<Uri>>) {
        // Calls the WebChromeClient directly, as the page's file input would.
        shadowOf(activity.webView).webChromeClient.onShowFileChooser(activity.webView, callback,
            object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("image/*")
                // This flag picks the camera path over the gallery.
                override fun isCaptureEnabled() = capture
                override fun getTitle(): CharSequence? = null
                override fun getFilenameHint(): String? = null
                override fun createIntent() = Intent()
            })
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun png() = ByteArrayOutputStream().also {
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray()

    private fun qr(text: String): ByteArray {
        val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200)
        val bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
        // A true cell marks a dark module; at 200x200 the modules stay large enough to decode
        // back.
        for (x in 0 until 200) for (y in 0 until 200) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
        return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
    }
}

/** The gallery for a saved image, as Robolectric's own media provider refuses the wildcard image MIME type. */
class Gallery : ContentProvider() {
    companion object {
        /**
         * A single file shared by every insert and every test through the companion.
         */
        val saved: File = File.createTempFile("gallery", ".png")
    }

    override fun onCreate() = true
    /**
     * Every insert returns the same uri ending in /1, and openFile ignores the uri and always
     * opens saved.
     */
    override fun insert(uri: Uri, values: ContentValues?) = Uri.withAppendedPath(uri, "1")
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(saved, ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 1
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}
