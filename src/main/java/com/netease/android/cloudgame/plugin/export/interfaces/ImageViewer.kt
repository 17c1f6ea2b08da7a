// Stand-in for the image viewer: shows the image file in a plain dialog.
package com.netease.android.cloudgame.plugin.export.interfaces

import android.app.Activity
import android.app.AlertDialog
import android.graphics.BitmapFactory
import android.widget.ImageView
import com.netease.android.cloudgame.plugin.export.data.ImageInfo

class ImageViewer : IViewImageService {
    override fun showImages(activity: Activity, images: ArrayList<ImageInfo>, index: Int) {
        val view = ImageView(activity).apply { setImageBitmap(BitmapFactory.decodeFile(images[index].url)) }
        AlertDialog.Builder(activity).setView(view).setPositiveButton(android.R.string.ok, null).show()
    }
}
