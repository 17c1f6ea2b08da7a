/*
 * Request collects params and callbacks, Client runs its execute on a worker pool, and the
 * companion's main handler brings every outcome back to the main thread. Callbacks, the handler
 * and responseType are read on the worker when execute runs, so setting them after enqueue races
 * with it. Api builds typed requests for the game endpoints from one shared param map.
 */
package com.netease.android.cloudgame.network

import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import org.json.JSONObject
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.concurrent.Executors

/**
 * The program's one HTTP client. A request with params is sent as a form POST, one without as a
 * GET. It runs off the main thread and calls back on the main looper: the success callback gets
 * the body mapped to the request's type (JSON through Gson, a String as it is, else a
 * JSONObject), the response handler the body as a JSONObject, and the failure callback the HTTP
 * code (or -1) with the server's "errmsg".
 */
class SimpleHttp {

    /**
     * Contravariant in T, so a callback for a supertype can serve a request with a narrower type.
     */
    fun interface SuccessCallback<in T> {
        fun onSuccess(response: T)
    }

    /**
     * Another name for SuccessCallback; it adds no members.
     */
    fun interface Callback<in T> : SuccessCallback<T>

    /**
     * code is the HTTP status of a response at 400 or above, or -1 when an exception was thrown;
     * msg may be null.
     */
    fun interface FailureCallback {
        fun onFailure(code: Int, msg: String?)
    }

    open class Request(val url: String) {
        /**
         * Insertion order is kept, so the form lists fields in the order they were put. Any entry
         * at all makes the request a POST.
         */
        val params: MutableMap<String, Any?> = LinkedHashMap()
        /**
         * The same map as params, not a copy, so query params are also sent in the POST body and
         * never in the URL.
         */
        val queryParams: MutableMap<String, Any?> get() = params

        /**
         * Stored as SuccessCallback<Nothing>, which accepts a callback of any type; execute casts
         * it back to pass the mapped result.
         */
        var successCallback: SuccessCallback<Nothing>? = null
        /**
         * Alias: both names read and write successCallback.
         */
        var onSuccess: SuccessCallback<Nothing>?
            get() = successCallback
            set(value) { successCallback = value }

        var failureCallback: FailureCallback? = null
        /**
         * failCallback and onFailure both alias failureCallback, so the last assignment through
         * any of the three names wins.
         */
        var failCallback: FailureCallback?
            get() = failureCallback
            set(value) { failureCallback = value }
        var onFailure: FailureCallback?
            get() = failureCallback
            set(value) { failureCallback = value }

        /**
         * Runs before the success callback, inside the same main-looper post.
         */
        var responseHandler: ((JSONObject) -> Unit)? = null

        /** The type the body is mapped to: the type argument of a typed request, else JSONObject. */
        var responseType: Type = typeArgument() ?: JSONObject::class.java

        /**
         * Walks up from the runtime class toward Request and returns the first type argument of
         * the nearest parameterized superclass. Example: an anonymous object :
         * TypedRequest<String>(url) {} has TypedRequest<String> as its generic superclass and
         * gives String; a plain TypedRequest<String>(url) has the unparameterized Request above
         * it, so this returns null and the type falls back to JSONObject.
         */
        private fun typeArgument(): Type? {
            var c: Class<*>? = javaClass
            // Stops at Request, so Object above it is never examined.
            while (c != null && c != Request::class.java) {
                val s = c.genericSuperclass
                if (s is ParameterizedType) return s.actualTypeArguments[0]
                c = c.superclass
            }
            return null
        }

        /**
         * Runs on a Client worker thread and reports back only through posts to the main looper.
         */
        internal fun execute() {
            try {
                // The form is built before connecting. A Collection value becomes one pair per
                // element, and null values or elements are dropped. Example: tags=[a, b] with
                // x=null gives tags=a&tags=b.
                val form = params.flatMap { (k, v) ->
                    (if (v is Collection<*>) v else listOf(v)).filterNotNull()
                        .map { URLEncoder.encode(k, "UTF-8") + "=" + URLEncoder.encode(it.toString(), "UTF-8") }
                }.joinToString("&")
                val conn = URL(url).openConnection() as HttpURLConnection
                // Both timeouts are 10 seconds; when one expires the exception ends in fail(-1,
                // ...).
                conn.connectTimeout = 10000
                conn.readTimeout = 10000
                // A map holding only nulls is still non-empty, so it is POSTed with an empty body.
                if (params.isNotEmpty()) {
                    conn.requestMethod = "POST"
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                    // toByteArray defaults to UTF-8, and the percent-encoded form is ASCII anyway.
                    conn.outputStream.use { it.write(form.toByteArray()) }
                }
                val code = conn.responseCode
                // At 400 and above the body comes from the error stream, which can be null; the
                // body is then empty.
                val stream = if (code < 400) conn.inputStream else conn.errorStream
                val body = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
                if (code >= 400) {
                    // errmsg is taken only when the error body parses as JSON, otherwise msg is
                    // null; a JSON body without the key gives an empty string.
                    val msg = runCatching { JSONObject(body).optString("errmsg") }.getOrNull()
                    return fail(code, msg)
                }
                // String passes the raw body, JSONObject parses it, and any other type goes
                // through Gson. A parse failure throws here and ends in fail(-1, ...).
                val result: Any? = when (responseType) {
                    String::class.java -> body
                    JSONObject::class.java -> JSONObject(body)
                    else -> gson.fromJson<Any>(body, responseType)
                }
                // With a handler set, a JSONObject result is reused, else the body is parsed
                // again; a String-typed request whose body is not a JSON object therefore fails
                // with -1.
                val json = if (responseHandler != null) result as? JSONObject ?: JSONObject(body) else null
                // The handler and the success callback run in one post, handler first.
                main.post {
                    json?.let { responseHandler?.invoke(it) }
                    // The cast undoes the Nothing storage type, and the callback receives whatever
                    // responseType produced.
                    @Suppress("UNCHECKED_CAST")
                    (successCallback as SuccessCallback<Any?>?)?.onSuccess(result)
                }
            } catch (e: Exception) {
                // A malformed URL, I/O error, timeout or parse error all report -1 with the
                // exception's message, which may be null.
                fail(-1, e.message)
            }
        }

        /**
         * Posted so failures, like successes, arrive on the main looper. With no failure callback
         * the request ends unreported.
         */
        private fun fail(code: Int, msg: String?) {
            main.post { failureCallback?.onFailure(code, msg) }
        }
    }

    /**
     * JsonRequest and TypedRequest add nothing; their type argument counts only in a subclass that
     * fixes it, as typeArgument shows.
     */
    open class JsonRequest<T>(url: String) : Request(url)

    open class TypedRequest<T>(url: String) : Request(url)

    /**
     * Requests start in enqueue order, but two can run at once, so responses may arrive out of
     * order.
     */
    object Client {
        /**
         * Daemon threads do not hold the process open once the other threads end.
         */
        private val executor = Executors.newFixedThreadPool(2) { r -> Thread(r, "SimpleHttp").apply { isDaemon = true } }

        fun enqueue(request: Request) {
            // There is no cancellation: an enqueued request always runs through to its callbacks.
            executor.execute { request.execute() }
        }
    }

    /** The typed calls of the game's API, each a request to one endpoint. */
    object Api {
        /**
         * Sets the response type explicitly, overriding typeArgument's default, then enqueues.
         */
        private fun <T> call(path: String, type: Class<T>, params: Map<String, String>,
                             callback: SuccessCallback<T>, failure: FailureCallback) {
            val request = Request(app.net.ApiUrl.build(path))
            request.responseType = type
            request.params.putAll(params)
            request.successCallback = callback
            request.failureCallback = failure
            Client.enqueue(request)
        }

        /**
         * app_key is added only when given. Example: game("g", "c") gives {game_id=g,
         * app_channel=c}.
         */
        private fun game(gameId: String, channel: String, appKey: String? = null) =
            mapOf("game_id" to gameId, "app_channel" to channel) + (appKey?.let { mapOf("app_key" to it) } ?: emptyMap())

        fun <T> getMicroConfig(type: Class<T>, gameId: String, channel: String, appKey: String,
                               callback: SuccessCallback<T>, failure: FailureCallback) =
            call("/api/v2/micro_config", type, game(gameId, channel, appKey), callback, failure)

        /**
         * Same endpoint and params as getMicroConfig.
         */
        fun <T> requestGameInfo(type: Class<T>, gameId: String, channel: String, appKey: String,
                                callback: SuccessCallback<T>, failure: FailureCallback) =
            getMicroConfig(type, gameId, channel, appKey, callback, failure)

        fun <T> getLoginConfig(type: Class<T>, gameId: String, channel: String, appKey: String,
                               callback: SuccessCallback<T>, failure: FailureCallback) =
            call("/api/v2/micro_login_config", type, game(gameId, channel, appKey), callback, failure)

        fun <T> requestLaunchInfo(type: Class<T>, gameId: String, channel: String, appKey: String,
                                  callback: SuccessCallback<T>, failure: FailureCallback) =
            call("/api/v2/micro_launch_info", type, game(gameId, channel, appKey), callback, failure)

        /**
         * Sends no app_key, unlike the other calls.
         */
        fun <T> getMicroInfo(type: Class<T>, gameId: String, channel: String,
                             callback: SuccessCallback<T>, failure: FailureCallback) =
            call("/api/v2/micro_info", type, game(gameId, channel), callback, failure)
    }

    companion object {
        private val gson = Gson()
        /**
         * Created on the first post, not when the class loads.
         */
        private val main by lazy { Handler(Looper.getMainLooper()) }

        /**
         * dispatcher and queue are the Client object itself, not separate queues.
         */
        val dispatcher = Client
        val queue = Client

        /**
         * JvmStatic lets Java call SimpleHttp.api() directly.
         */
        @JvmStatic
        fun api() = Api
    }
}
