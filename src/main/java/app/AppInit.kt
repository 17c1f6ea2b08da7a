package app

import com.netease.android.cloudgame.config.MiniConfig

/** Starts the app: loads the "mini" config. */
class AppInit {

    var started = false

    fun start() {
        started = true
        MiniConfig.instance.fetch("mini", Runnable { })
    }

    companion object {
        @JvmField
        val instance = AppInit()
    }
}
