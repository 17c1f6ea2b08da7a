/*
 * Hosts MiniFragment as the whole content view.
 */
package com.netease.android.cloudgame.activity

import android.os.Bundle
import app.core.common.activity.BaseActivity
import app.core.common.service.LoginHelper
import app.mini.MiniFragment

/** The launcher activity: shows the home screen. */
class HomeActivity : BaseActivity() {

    @JvmField
    var loginHelper: LoginHelper? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would duplicate it.
        if (savedInstanceState == null) {
            // commitNow attaches it before onCreate returns.
            supportFragmentManager.beginTransaction().add(android.R.id.content, MiniFragment()).commitNow()
        }
    }
}
