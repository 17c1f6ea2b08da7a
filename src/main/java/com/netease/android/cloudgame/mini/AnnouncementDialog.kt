/*
 * A dialog fragment that shows a placeholder message at once, then fetches announcements for the
 * configured game and replaces the message with their titles and contents. In popup mode only
 * entries flagged popup are kept, and an empty result leaves the placeholder.
 */
package com.netease.android.cloudgame.mini

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import app.core.ServiceLocator
import app.net.ApiUrl
import cloud.gaming.client.core.plugin.export.service.ConfigService
import com.netease.android.cloudgame.network.SimpleHttp
import com.netease.android.cloudgame.plugin.export.interfaces.ConfigKey
import java.net.URLEncoder

/** Lists the announcements; as a popup ("SHOW_POPUP") only those marked popup. */
class AnnouncementDialog : DialogFragment() {

    var onDismissListener: DialogInterface.OnDismissListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = AlertDialog.Builder(requireContext()).setTitle(R.string.mini_anno)
            .setMessage(R.string.mini_announcement_empty).setPositiveButton(R.string.mini_ok, null).create()
        // A missing arguments bundle or key counts as not popup.
        val popup = arguments?.getBoolean("SHOW_POPUP") == true
        val gameId = ServiceLocator.get(ConfigService::class.java).getConfig(ConfigKey.GAME_ID)
        // Asks for page 0 with 20 per page; the game id is URL-encoded because it goes into the
        // query string.
        val request = SimpleHttp.Request(ApiUrl.format("/api/v2/micro_announcements?game_id=%s&page=%d&per_page=%d",
            URLEncoder.encode(gameId, "UTF-8"), 0, 20))
        // SimpleHttp runs this on the main looper, so the already-created dialog can be updated
        // here. A missing array gives an empty list.
        request.responseHandler = { json ->
            val list = json.optJSONArray("announcements")
            val text = (0 until (list?.length() ?: 0)).map { list!!.getJSONObject(it) }
                .filter { !popup || it.optBoolean("popup") }
                .joinToString("\n\n") { it.optString("title") + "\n" + it.optString("content") }
            if (text.isNotEmpty()) dialog.setMessage(text)
        }
        // The request has no failure callback, so on any error the placeholder simply stays.
        SimpleHttp.Client.enqueue(request)
        return dialog
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Forwards the dismissal to the optional listener after the fragment's own handling.
        onDismissListener?.onDismiss(dialog)
    }
}
