package com.netease.android.cloud.push.data

/** A top toast pushed by the game ("logic top toast in game"). */
class ResponseTopToast(
    var msg: String? = null,
    var durationMs: Int = 0,
    var isToastInApp: Boolean = false,
    var businessType: Int = 0,
    var businessExhaustedType: Int = 0
)
