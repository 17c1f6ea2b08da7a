package com.netease.android.cloudgame.lifecycle

import com.netease.android.cloudgame.application.CGApp

object ForegroundTaskManager {
    /** Runs [task] on the main thread; [key] names the caller. */
    fun runInForeground(task: Runnable, key: Any) {
        CGApp.getMainHandler().post(task)
    }
}
