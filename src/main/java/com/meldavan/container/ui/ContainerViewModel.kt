/*
 * Runs the app's network calls on the IO dispatcher and reports every outcome through LiveData. A
 * health probe picks the first configured domain that answers and caches it as "baseUrl";
 * checkVersion runs that probe before its own request, while register and login only read the
 * cached value, so a probe must have succeeded before them. Each IOException ends in exactly one
 * of three failure flags, chosen by its type.
 */
package com.meldavan.container.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.GsonUtils
import com.meldavan.container.R
import com.meldavan.container.bean.Versions
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

class ContainerViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Posted only after the chat hosts are cached, so an observer that reads the cache sees the
     * new hosts.
     */
    val checkVersion = MutableLiveData<Versions>()
    val healthCheck = MutableLiveData<Boolean>()
    /**
     * The three failure flags are only ever set to true, one per failed call, and nothing here
     * resets them.
     */
    val isDomainAliveNull = MutableLiveData<Boolean>()
    val socketTimeoutException = MutableLiveData<Boolean>()
    val connectException = MutableLiveData<Boolean>()

    // Posted with the body unread: the activity reads it.
    val registerResponse = MutableLiveData<Response>()
    /**
     * post never closes the Response it hands over, so the observer that reads the body is the one
     * that ends it.
     */
    val loginResponse = MutableLiveData<Response>()

    /**
     * This named disk cache is also where the update dialog stores "version".
     */
    private val cacheDiskUtils = CacheDiskUtils.getInstance("cache")

    /**
     * With 5 s timeouts, a domain that accepts the connection but never replies fails with
     * SocketTimeoutException and sets socketTimeoutException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build()

    /**
     * The returned domain is dropped; only the cache write, healthCheck or a failure flag comes
     * out of this call.
     */
    fun pingHealthCheckBaseUrl() {
        viewModelScope.launch(Dispatchers.IO) { healthCheckBaseUrl() }
    }

    /** Finds the live domain, then posts the server's version and caches its chat hosts. */
    fun checkVersion() {
        viewModelScope.launch(Dispatchers.IO) {
            // With no live domain there is no version request; the probe has already posted its
            // failure.
            val baseUrl = healthCheckBaseUrl() ?: return@launch
            request(Request.Builder().url("$baseUrl/app-api/v/version").build())?.use {
                // A non-2xx version reply posts nothing, neither a version nor a failure flag.
                if (it.isSuccessful) {
                    val version = GsonUtils.fromJson(it.body?.string(), Versions::class.java)
                    cacheDiskUtils.put("chat_api", version.chat_api)
                    cacheDiskUtils.put("img_api", version.img_api)
                    checkVersion.postValue(version)
                }
            }
        }
    }

    fun userRegister(cookie: String, body: String) = post("/app-api/v/user/reg", cookie, body, registerResponse)

    fun userLogin(cookie: String, body: String) = post("/app-api/v/user/login", cookie, body, loginResponse)

    /**
     * The base URL is whichever domain last passed healthCheckBaseUrl; no new probe is made here.
     */
    private fun post(path: String, cookie: String, body: String, result: MutableLiveData<Response>) {
        viewModelScope.launch(Dispatchers.IO) {
            val request = Request.Builder()
                .url(cacheDiskUtils.getString("baseUrl") + path)
                .header("Cookie", cookie)
                .post(body.toRequestBody("application/json".toMediaType()))
                .build()
            // Any HTTP status is posted, 4xx included; only an IOException is kept out, and its
            // flag is posted instead.
            request(request)?.let(result::postValue)
        }
    }

    /**
     * Asks each configured domain in turn; the first that answers 2xx is cached as "baseUrl",
     * announced on healthCheck and returned. When none answers, the last failure is posted.
     */
    private fun healthCheckBaseUrl(): String? {
        // Keeps only the last domain's exception, because a non-2xx answer resets it to null; a
        // run that ends in a 500 therefore posts isDomainAliveNull, even if an earlier domain
        // timed out.
        var failure: IOException? = null
        // Domains are tried in resource order, and once one answers 2xx the rest are never
        // contacted.
        for (domain in getApplication<Application>().resources.getStringArray(R.array.api_domains)) {
            try {
                // execute blocks the calling thread, which is why both callers launch on
                // Dispatchers.IO.
                client.newCall(Request.Builder().url("$domain/app-api/health").build()).execute().use {
                    if (it.isSuccessful) {
                        cacheDiskUtils.put("baseUrl", domain)
                        healthCheck.postValue(true)
                        return domain
                    }
                }
                failure = null
            } catch (e: IOException) {
                failure = e
            }
        }
        // An empty domain list also ends here, with failure null, which posts isDomainAliveNull.
        postFailure(failure)
        return null
    }

    /** Executes [request]; a failure is posted and gives null. */
    private fun request(request: Request): Response? = try {
        client.newCall(request).execute()
    } catch (e: IOException) {
        postFailure(e)
        null
    }

    /** A timeout and a refused connection have their own popups; anything else means no live line. */
    private fun postFailure(e: IOException?) = when (e) {
        is SocketTimeoutException -> socketTimeoutException.postValue(true)
        is ConnectException -> connectException.postValue(true)
        else -> isDomainAliveNull.postValue(true)
    }
}
