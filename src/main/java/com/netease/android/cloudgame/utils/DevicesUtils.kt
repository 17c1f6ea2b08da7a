package com.netease.android.cloudgame.utils

import android.content.Context
import android.content.res.Resources
import android.os.Build

object DevicesUtils {

    /** A device whose smallest width is at least 600 dp. */
    @JvmStatic
    fun isPad() = Resources.getSystem().configuration.smallestScreenWidthDp >= 600

    @JvmStatic
    fun getCpu(context: Context): String = Build.HARDWARE
}
