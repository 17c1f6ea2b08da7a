package com.netease.android.cloudgame.plugin.export.interfaces

/** App settings read through getConfig; each is the system property "cg.<name>" or its default. */
enum class ConfigKey(val def: String) {
    GAME_ID("ymjh_mini_1"),
    APP_CHANNEL("mini");

    fun value(): String = System.getProperty("cg." + name.lowercase(), def)
}

/** Login backend selector. */
enum class LoginImpl {
    DEFAULT,
    M_PAY
}
