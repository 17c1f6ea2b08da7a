package com.netease.android.cloudgame.utils

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.netease.android.cloudgame.application.CGApp
import java.io.File

object ImageUtils {
    /**
     * Off the main thread, scales an image larger than [maxSide] pixels a side down by halves and
     * saves it as a JPEG of [quality] in the cache, then calls [callback] on the main thread with
     * that file; a smaller image, or a file that does not decode, is passed on as it is.
     */
    fun autoCompress(path: String, maxSide: Int, callback: (File) -> Unit, quality: Int) {
        Thread {
            val source = File(path)
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(path, bounds)
            var sample = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxSide) sample *= 2
            val bitmap = if (sample > 1) BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample }) else null
            val result = if (bitmap == null) source else File(CGApp.getApplicationContext().cacheDir, "compressed_${System.nanoTime()}.jpg").also { f ->
                f.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, quality, it) }
            }
            CGApp.getMainHandler().post { callback(result) }
        }.start()
    }
}
