/*
 * Looks up every view of the mini_user_info layout once, when bind wraps its root view. Each
 * property is found by id at construction, in declaration order. Required views go through v,
 * which throws if the id is missing, while the two multi-boxing views are looked up without it and
 * may be null.
 */
package app.ui.binding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.netease.android.cloudgame.mini.R

/** The views of mini_user_info. */
class UserInfoBinding private constructor(@JvmField val root: View) {

    /**
     * The found view is cast to the expected type by inference; the !! turns a missing id into a
     * NullPointerException during bind rather than later.
     */
    private fun <T : View> v(id: Int): T = root.findViewById(id)!!

    /**
     * Exposed as a Java field; miniBg below only returns this same view.
     */
    @JvmField val bg: ImageView = v(R.id.mini_bg)
    val miniBg get() = bg
    val miniVersion: TextView = v(R.id.mini_version)
    val miniAccount: TextView = v(R.id.mini_account)
    val miniFlagVipExpire: TextView = v(R.id.mini_flag_vip_expire)
    val miniFreeTime: TextView = v(R.id.mini_free_time)
    val miniNoPayFreeTime: TextView = v(R.id.mini_no_pay_free_time)
    val miniFlagNonVipTv: TextView = v(R.id.mini_flag_non_vip_tv)
    val miniFlagVipTv: TextView = v(R.id.mini_flag_vip_tv)
    val miniFreeTimeText: TextView = v(R.id.mini_free_time_text)
    val miniNoPayFreeTimeText: TextView = v(R.id.mini_no_pay_free_time_text)
    val miniVipTitle: TextView = v(R.id.mini_vip_title)
    val miniVipTime: TextView = v(R.id.mini_vip_time)
    val topDisclaimerText: TextView = v(R.id.top_disclaimer_text)
    val bottomDisclaimerText: TextView = v(R.id.bottom_disclaimer_text)
    val miniGoLoginText: TextView = v(R.id.mini_go_login_text)
    val miniLiteVideoText: TextView = v(R.id.mini_lite_video_text)
    val miniIconVip: ImageView = v(R.id.mini_icon_vip)
    val miniStartGame: View = v(R.id.mini_start_game)
    val miniGetPlayTime: View = v(R.id.mini_get_play_time)
    val miniLogout: View = v(R.id.mini_logout)
    val miniGoLogin: View = v(R.id.mini_go_login)
    val miniCheckUpgrade: View = v(R.id.mini_check_upgrade)
    val miniAnno: View = v(R.id.mini_anno)
    val miniAnnoRed: View = v(R.id.mini_anno_red)
    val miniLiteVideoClose: View = v(R.id.mini_lite_video_close)
    val miniLiteVideoLayout: View = v(R.id.mini_lite_video_layout)
    val miniUserinfo: View = v(R.id.mini_userinfo)
    val miniFlagVipLayout: View = v(R.id.mini_flag_vip_layout)
    val miniFlagNonVipLayout: View = v(R.id.mini_flag_non_vip_layout)
    /**
     * Optional: null when the layout has no such view, so callers must null-check.
     */
    val miniUserInfoMultiBoxingGuideLayout: View? = root.findViewById(R.id.mini_user_info_multi_boxing_guide_layout)
    val miniMultiBoxing: View? = root.findViewById(R.id.mini_multi_boxing)
    val miniFreeTimeHelp: View = v(R.id.mini_free_time_help)
    val miniNoPayFreeTimeHelp: View = v(R.id.mini_no_pay_free_time_help)
    val miniVipHelp: View = v(R.id.mini_vip_help)
    val miniUserActionLayout: View = v(R.id.mini_user_action_layout)
    val miniUserInfoLayout: View = v(R.id.mini_user_info_layout)
    val miniFreeTimeLayout: View = v(R.id.mini_free_time_layout)
    val miniVipLayout: View = v(R.id.mini_vip_layout)
    val miniNoPayFreeTimeLayout: View = v(R.id.mini_no_pay_free_time_layout)
    val miniUserInfoAccountLayout: View = v(R.id.mini_user_info_account_layout)

    companion object {
        // The only way to build a binding, since the constructor is private; call it after the
        // layout is inflated.
        @JvmStatic
        fun bind(view: View) = UserInfoBinding(view)
    }
}
