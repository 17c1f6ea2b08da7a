package com.netease.android.cloudgame.application

import android.app.Application
import android.content.Context
import android.content.pm.PackageInfo
import android.content.res.Resources
import android.os.Handler
import android.os.Looper
import app.cloud.client.common.service.api.permission.PermissionService
import app.cloud.client.common.service.api.permission.PermissionServiceImpl
import app.core.ServiceLocator
import app.event.EventBus
import com.netease.android.cloudgame.plugin.export.interfaces.IViewImageService
import com.netease.android.cloudgame.plugin.export.interfaces.ImageViewer

/**
 * The program's Application: it creates the main-thread bus and the program's own services and
 * registers them, so nothing else creates them.
 */
class CGApp : Application() {

    override fun onCreate() {
        super.onCreate()
        app = this
        EventBus.instance = EventBus("main", Looper.getMainLooper().thread.id)
        // feedback screen
        ServiceLocator.register(PermissionService::class.java, PermissionServiceImpl())
        ServiceLocator.registerNamed("image", IViewImageService::class.java, ImageViewer())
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
