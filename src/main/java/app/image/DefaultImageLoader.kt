/*
 * Shows images in ImageViews. Resources are set at once. URLs are downloaded on one daemon thread,
 * and the bitmap is posted to the main thread over the placeholder.
 */
package app.image

import android.content.Context
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.netease.android.cloudgame.application.CGApp
import java.net.URL
import java.util.concurrent.Executors

/** Loads drawables at once, and URLs off the main thread over their placeholder. */
open class DefaultImageLoader : ImageLoader {

    /**
     * With one thread, downloads run one at a time in order. As a daemon, the thread does not keep
     * the process alive.
     */
    private val executor = Executors.newSingleThreadExecutor { r -> Thread(r, "image").apply { isDaemon = true } }

    fun load(context: Context, view: ImageView, resId: Int) = view.setImageResource(resId)

    fun load(context: Context, view: ImageView, url: String, placeholder: Int) {
        view.setImageResource(placeholder)
        executor.execute {
            // Any open or decode error yields null and leaves the placeholder showing.
            val bitmap = runCatching { URL(url).openStream().use { BitmapFactory.decodeStream(it) } }.getOrNull()
            if (bitmap != null) CGApp.getMainHandler().post { view.setImageBitmap(bitmap) }
        }
    }
}
