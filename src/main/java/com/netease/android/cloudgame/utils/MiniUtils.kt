package com.netease.android.cloudgame.utils

object MiniUtils {

    /** The app's key for the server: the system property "cg.appKey", else the package name. */
    @JvmStatic
    fun getAppKey(): String = System.getProperty("cg.appKey", "com.netease.android.cloudgame")
}
