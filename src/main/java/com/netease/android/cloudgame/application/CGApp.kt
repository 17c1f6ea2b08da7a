/*
 * The Application. In onCreate it sets the static app reference and the main-thread EventBus, then
 * creates each service and registers it with ServiceLocator under every interface it serves. The
 * companion exposes the context, resources, main Handler and package info, all through that
 * reference, so none of them may be used before onCreate runs.
 */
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
import app.core.api.service.AccountService as ApiAccountService
import app.core.api.service.MiniService
import app.core.common.service.AutoLoginService
import app.core.common.service.LoginService
import app.core.service.AccountServiceImpl
import app.core.service.LoginServiceImpl
import app.core.service.MiniServiceImpl
import app.core.service.PayServiceImpl
import app.event.EventBus
import app.image.DefaultImageLoader
import app.image.ImageLoaders
import cloud.gaming.client.core.plugin.export.service.AccountDataService
import cloud.gaming.client.core.plugin.export.service.AccountService
import cloud.gaming.client.core.plugin.export.service.ConfigService
import cloud.gaming.client.core.plugin.export.service.MiniGameService
import cloud.gaming.client.core.plugin.export.service.PayService
import com.netease.android.cloudgame.gaming.core.launcher.GameLauncher
import com.netease.android.cloudgame.plugin.export.interfaces.IViewImageService
import com.netease.android.cloudgame.plugin.export.interfaces.ImageViewer

/**
 * The program's Application: it creates the main-thread bus and the program's own services and
 * registers them, so nothing else creates them.
 */
class CGApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Must come first: the companion accessors all read this lateinit field and throw before
        // it is set.
        app = this
        // The bus is named "main" and given the main thread's id.
        EventBus.instance = EventBus("main", Looper.getMainLooper().thread.id)
        // feedback screen
        ServiceLocator.register(PermissionService::class.java, PermissionServiceImpl())
        ServiceLocator.registerNamed("image", IViewImageService::class.java, ImageViewer())

        // home screen
        GameLauncher.instance = GameLauncher.Impl()
        ImageLoaders.loader = DefaultImageLoader()
        // One AccountServiceImpl object backs both account service interfaces and the named
        // "account" data service, so they share state.
        val account = AccountServiceImpl()
        ServiceLocator.register(ApiAccountService::class.java, account)
        ServiceLocator.register(AccountService::class.java, account)
        ServiceLocator.registerNamed("account", AccountDataService::class.java, account)
        // Likewise, one MiniServiceImpl answers MiniService, ConfigService and MiniGameService
        // lookups.
        val mini = MiniServiceImpl()
        ServiceLocator.register(MiniService::class.java, mini)
        ServiceLocator.register(ConfigService::class.java, mini)
        ServiceLocator.register(MiniGameService::class.java, mini)
        // One LoginServiceImpl serves both login and auto-login lookups.
        val login = LoginServiceImpl()
        ServiceLocator.register(LoginService::class.java, login)
        ServiceLocator.register(AutoLoginService::class.java, login)
        ServiceLocator.register(PayService::class.java, PayServiceImpl())
    }

    companion object {
        private lateinit var app: CGApp
        /**
         * Lazy, so the Handler is made on the first getMainHandler call; it posts to the main
         * thread from any thread.
         */
        private val handler by lazy { Handler(Looper.getMainLooper()) }

        fun getApplicationContext(): Context = app

        fun getAppResources(): Resources = app.resources

        fun getMainHandler(): Handler = handler

        /**
         * Queries the package manager on every call; flags 0 returns basic info such as
         * versionName.
         */
        fun getAppInfo(): PackageInfo = app.packageManager.getPackageInfo(app.packageName, 0)

        fun getAppConfig(): PackageInfo = getAppInfo()
    }
}
