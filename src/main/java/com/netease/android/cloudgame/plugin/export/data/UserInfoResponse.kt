package com.netease.android.cloudgame.plugin.export.data

/** The account as the server describes it; times are in seconds, createTime in epoch seconds. */
class UserInfoResponse {
    var userId: String? = null
    var account: String? = null
    var isVip = false
    var isMiniVip = false
    var menuVipInfoMobile: String? = null
    var free_time_left = 0L
    var m_pay_time = 0L
    var createTime = 0L
    var dailyAwardFreeTime = 0L
}
