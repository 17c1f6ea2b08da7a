package app.mini.quickview

import com.netease.android.cloudgame.network.SimpleHttp

/**
 * Request typed to a String response.
 */
class StringRequest(url: String) : SimpleHttp.TypedRequest<String>(url)
