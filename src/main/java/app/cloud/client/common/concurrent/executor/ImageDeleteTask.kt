package app.cloud.client.common.concurrent.executor

import app.log.LogUtil

object ImageDeleteTask {
    /** Starts the delete task [task] under [name]; [extra] is unused. */
    fun start(name: String, task: Runnable, extra: Any?) {
        LogUtil.info("ImageDeleteTask", name)
        task.run()
    }
}
