package lib.common.android.support.helper

import android.content.ContentResolver
import android.net.Uri
import com.netease.android.cloudgame.application.CGApp
import java.io.File
import ui.util.Toasts

object MediaUtils {
    fun dpToPx(dp: Int): Int = com.netease.android.cloudgame.utils.dpToPx(dp)

    fun showToast(msg: String) = Toasts.showToast(msg)

    /** The file path of a picked image: a file URI's own path, or a cache copy of a content URI. */
    fun getPathFromUri(uri: Uri?): String? {
        if (uri == null || uri.scheme != ContentResolver.SCHEME_CONTENT) return uri?.path
        val context = CGApp.getApplicationContext()
        return runCatching {
            val file = File(context.cacheDir, "picked_" + System.nanoTime())
            context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            file.path
        }.getOrNull()
    }
}
