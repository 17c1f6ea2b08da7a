/*
 * An alert dialog explaining multi-boxing, with one OK button that only closes it.
 */
package com.netease.android.cloudgame.mini.view.dialog

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import cloud.gaming.client.core.account.multibox.MultiBoxUserStore
import com.netease.android.cloudgame.mini.R

/** Tells about multi-boxing; showing it counts as the guide seen. */
class MiniMultiBoxInfoDialog(activity: AppCompatActivity) : AlertDialog(activity) {

    init {
        setTitle(R.string.mini_multi_boxing)
        setMessage(activity.getString(R.string.mini_multi_boxing_info))
        setButton(BUTTON_POSITIVE, activity.getString(R.string.mini_ok)) { _, _ -> }
    }

    override fun show() {
        super.show()
        // Recorded after super.show(), so the guide counts as seen each time the dialog is
        // actually shown, not when it is built.
        MultiBoxUserStore.setGuideShown(context)
    }
}
