/*
 * Sends analytics events: each report builds one request to the events route carrying the event,
 * the level's name and the stored user id, then queues it.
 */
package com.netease.android.cloudgame.enhance.analysis

import app.core.common.AccountPrefUtil
import app.net.ApiUrl
import com.netease.android.cloudgame.network.SimpleHttp

enum class ReportLevel {
    URGENT,
    NORMAL
}

/** Sends analytics events to the server's event route. */
class ReporterImpl {
    fun report(level: ReportLevel, event: String) {
        val request = SimpleHttp.Request(ApiUrl.build("/api/v2/events"))
        request.params["event"] = event
        // The level is sent as its enum name, URGENT or NORMAL.
        request.params["level"] = level.name
        // The user id is read from prefs on every call, so it follows the current sign-in and is
        // null when nobody is signed in.
        request.params["user_id"] = AccountPrefUtil.getInstance().getUserId()
        SimpleHttp.Client.enqueue(request)
    }
}
