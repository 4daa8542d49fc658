/*
 * Shows an update offer the user cannot cancel and, if accepted, replaces the local page bundle.
 * update downloads the archive on an IO coroutine tied to the activity's lifecycle. unzip writes
 * the files under filesDir/h5_fh, and only after that is the version number cached and the page
 * reloaded on the UI thread. Any IOException, including one raised for a non-2xx status, ends the
 * run with a toast and leaves the cached version as it was.
 */
package com.meldavan.container.ui.dialog.versions

import androidx.appcompat.app.AlertDialog
import com.blankj.utilcode.util.CacheDiskUtils
import com.blankj.utilcode.util.ToastUtils
import com.drake.net.Get
import com.drake.net.utils.scopeNetLife
import com.meldavan.container.bean.Versions
import com.meldavan.container.ui.ContainerActivity
import kotlinx.coroutines.Dispatchers
import okhttp3.Response
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream

/**
 * Offers [version]. Updating downloads its page bundle into filesDir/h5_fh, caches its version and
 * reloads the page; closing without updating calls [onClose].
 */
fun showVersionsUpdateDialog(activity: ContainerActivity, version: Versions, onClose: () -> Unit) {
    // Because the dialog cannot be cancelled, its two buttons are the only way out, so onClose
    // runs whenever the user does not update.
    AlertDialog.Builder(activity)
        .setTitle("发现新版本")
        .setMessage("新版本 ${version.version_num} 已发布，是否更新？")
        .setCancelable(false)
        .setPositiveButton("更新") { _, _ -> update(activity, version) }
        .setNegativeButton("关闭") { _, _ -> onClose() }
        .show()
}

private fun update(activity: ContainerActivity, version: Versions) {
    activity.scopeNetLife(dispatcher = Dispatchers.IO) {
        try {
            // The whole bundle is read before anything is written, so a failed download leaves the page as it was.
            val bundle = Get<Response>(version.url).await().use {
                if (!it.isSuccessful) throw IOException("HTTP ${it.code}")
                it.body!!.bytes()
            }
            unzip(bundle, File(activity.filesDir, "h5_fh"))
            // This is written only after unzip returns; a 404 download leaves "version" absent.
            CacheDiskUtils.getInstance("cache").put("version", version.version_num.toString())
            activity.runOnUiThread { activity.reload() }
        } catch (e: IOException) {
            ToastUtils.showShort("更新失败")
        }
    }
}

private fun unzip(zip: ByteArray, dir: File) {
    ZipInputStream(zip.inputStream()).use { input ->
        generateSequence { input.nextEntry }.filterNot { it.isDirectory }.forEach {
            val file = File(dir, it.name)
            file.parentFile?.mkdirs()
            // copyTo stops at the end of the current entry, because ZipInputStream reports end of
            // stream there.
            file.outputStream().use { output -> input.copyTo(output) }
        }
    }
}
