/*
 * Declares a service that shows a list of images starting at one index.
 */
package com.netease.android.cloudgame.plugin.export.interfaces

import android.app.Activity
import com.netease.android.cloudgame.plugin.export.data.ImageInfo

interface IViewImageService {
    fun showImages(activity: Activity, images: ArrayList<ImageInfo>, index: Int)
}
