/*
 * Decodes QR codes from an image file or a bitmap with ZXing. decodeFromPath loads a downsampled
 * bitmap and hands it to decodeBitmap, which tries a HybridBinarizer first and retries with a
 * GlobalHistogramBinarizer when that fails. Both passes use the shared hints map built once in
 * init, and any failure ends in null rather than an exception.
 */
package com.quamedex.floamenu.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.GlobalHistogramBinarizer
import com.google.zxing.common.HybridBinarizer
import java.util.ArrayList
import java.util.LinkedHashMap

object QrCodeDecoder {

    val hints: MutableMap<DecodeHintType, Any>

    init {
        val formats = ArrayList<BarcodeFormat>()
        formats.add(BarcodeFormat.QR_CODE)
        hints = LinkedHashMap<DecodeHintType, Any>()
        // 设置优化精度，但会影响正常效率
        hints[DecodeHintType.TRY_HARDER] = BarcodeFormat.QR_CODE
        // Restricts the reader to QR codes, skipping every other barcode format.
        hints[DecodeHintType.POSSIBLE_FORMATS] = formats
        hints[DecodeHintType.CHARACTER_SET] = "utf-8"
    }


    fun decodeFromPath(picturePath: String): String? {
        val bitmap = decodeSampledBitmap(picturePath)
        return decodeBitmap(bitmap)
    }

    private fun decodeSampledBitmap(path: String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val options = BitmapFactory.Options()
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(path, options)
            // The first decode only reads dimensions. Example: a 1600-pixel-tall image gives 4,
            // and a 300-pixel one gives 0, raised to 1. The decoder rounds values that aren't
            // powers of two down, so 1200 gives 3 but decodes at 2.
            var inSampleSize = options.outHeight / 400
            if (inSampleSize <= 0) {
                inSampleSize = 1
            }
            options.inSampleSize = inSampleSize
            options.inJustDecodeBounds = false
            bitmap = BitmapFactory.decodeFile(path, options)
        } catch (e: Exception) {
        }
        // A missing or unreadable file, or any thrown exception, leaves bitmap null.
        return bitmap
    }

    @JvmStatic
    fun decodeBitmap(bitmap: Bitmap?): String? {
        var source: RGBLuminanceSource? = null
        try {
            // A null bitmap throws here while source is still null, so the fallback is skipped and
            // null is returned.
            val width = bitmap!!.width
            val height = bitmap.height
            val pixels = IntArray(width * height)
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
            source = RGBLuminanceSource(width, height, pixels)
            // 或者GlobalHistogramBinarizer
            val binaryBitmap = BinaryBitmap(HybridBinarizer(source))
            val reader = MultiFormatReader()
            return reader.decode(binaryBitmap, hints).text
        } catch (e: Exception) {
            e.printStackTrace()
            if (source != null) {
                try {
                    val reader = MultiFormatReader()
                    return reader.decode(BinaryBitmap(GlobalHistogramBinarizer(source)), hints)
                        .text
                } catch (e2: Throwable) {
                    e2.printStackTrace()
                }
            }
        }
        return null
    }
}
