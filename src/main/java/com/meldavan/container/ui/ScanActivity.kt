/*
 * Captures one photo with an external camera app into a temporary file and reads a QR code from
 * it. onCreate creates the file and starts the capture. onActivityResult decodes the file and
 * always finishes. decode turns the bitmap into luminance data for ZXing.
 */
package com.meldavan.container.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.google.zxing.BinaryBitmap
import com.google.zxing.ReaderException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import java.io.File

/**
 * The scan page: takes a picture with the camera app and returns RESULT_OK with the QR code in it
 * under "code"; without a code it returns RESULT_CANCELED.
 */
class ScanActivity : AppCompatActivity() {

    /**
     * Set in onCreate before the capture starts; the camera writes into it through the
     * FileProvider uri.
     */
    private lateinit var photo: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A new, uniquely named file on every start, in the external cache dir.
        photo = File.createTempFile("SCAN_", ".jpg", externalCacheDir)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "$packageName.fileprovider", photo))
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        // With no camera app the page finishes without setting a result, so the caller gets
        // RESULT_CANCELED.
        if (intent.resolveActivity(packageManager) == null) {
            finish()
        } else {
            // Request code 1 is the only request this page starts, so onActivityResult does not
            // check it.
            @Suppress("DEPRECATION")
            startActivityForResult(intent, 1)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val code = if (resultCode == RESULT_OK) decode() else null
        if (code != null) {
            setResult(RESULT_OK, Intent().putExtra("code", code))
        }
        finish()
    }

    private fun decode(): String? {
        // decodeFile returns null for an empty or unreadable file, and that ends with no result.
        val bitmap = BitmapFactory.decodeFile(photo.path) ?: return null
        // getPixels packs ARGB ints row by row with a stride equal to the width; a 200x200 photo
        // fills 40000 entries.
        val pixels = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
        return try {
            // The reader throws a ReaderException subclass when it finds no code or cannot read
            // one, and that becomes null.
            QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
        } catch (e: ReaderException) {
            null
        }
    }
}
