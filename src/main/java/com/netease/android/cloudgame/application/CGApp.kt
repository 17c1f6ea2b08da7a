package com.netease.android.cloudgame.application

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import app.event.EventBus

/**
 * The program's Application: it creates the main-thread bus and the program's own services and
 * registers them, so nothing else creates them.
 */
class CGApp : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        EventBus.instance = EventBus("main", Looper.getMainLooper().thread.id)
    }

    companion object {
        private lateinit var app: CGApp
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        fun getApplicationContext(): Context = app

        fun getAppResources(): Resources = app.resources

        fun getMainHandler(): Handler = handler

        fun getAppInfo(): PackageInfo = app.packageManager.getPackageInfo(app.packageName, 0)

        fun getAppConfig(): PackageInfo = getAppInfo()
    }
}
