package app.mini.quickview

import com.netease.android.cloudgame.network.SimpleHttp
import kotlin.jvm.internal.Ref

/**
 * Request typed to a String response; only url is passed to the superclass.
 */
class StringCallback(ref: Ref.ObjectRef<*>, url: String) : SimpleHttp.TypedRequest<String>(url)
