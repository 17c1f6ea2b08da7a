/*
 * When run, sends one delete request for a stored image, naming its bucket, file URL and delete
 * token.
 */
package app.cloud.client.common.remote

import app.log.LogUtil
import com.netease.android.cloudgame.network.SimpleHttp

/** Deletes a stored image with its delete token. */
class ImageDeleteCallback(private val config: ImageConfig, private val filepath: String, private val token: String) : Runnable {
    override fun run() {
        val request = SimpleHttp.Request(UrlConfig.url("/api/v2/images/delete"))
        request.params["bucket"] = config.bucket
        request.params["file_url"] = filepath
        request.params["token"] = token
        // Only failures are handled, and only by logging the code and message. A success gets no
        // handling.
        request.failureCallback = SimpleHttp.FailureCallback { code, msg -> LogUtil.error("ImageDelete", "$code $msg") }
        SimpleHttp.Client.enqueue(request)
    }
}
