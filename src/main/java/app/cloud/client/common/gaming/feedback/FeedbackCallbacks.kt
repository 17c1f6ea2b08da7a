package app.cloud.client.common.gaming.feedback

import android.content.Intent
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.cloud.client.common.remote.UrlConfig
import app.cloud.client.common.service.api.upload.TokenResponse
import com.netease.android.cloudgame.gaming.R
import com.netease.android.cloudgame.gaming.faq.CreateFaqFragment
import com.netease.android.cloudgame.network.SimpleHttp
import com.netease.android.cloudgame.utils.getResString
import lib.common.android.support.helper.MediaUtils
import org.json.JSONObject
import java.io.File

/** Marks the form submitted and tells the user. */
class FeedbackSuccessCallback(private val fragment: CreateFaqFragment) : SimpleHttp.SuccessCallback<JSONObject> {
    override fun onSuccess(response: JSONObject) {
        fragment.submitted = true
        MediaUtils.showToast(getResString(R.string.gaming_mobile_faq_submitted))
    }
}

object FeedbackFailureCallback : SimpleHttp.FailureCallback {
    override fun onFailure(code: Int, msg: String?) {
        MediaUtils.showToast(getResString(R.string.gaming_mobile_faq_submit_failed) + (msg ?: code.toString()))
    }
}

/** Opens the album; its pick returns to the fragment with request code 1. */
class AlbumPermissionGranted(private val fragment: CreateFaqFragment) : Runnable {
    override fun run() {
        val intent = Intent(Intent.ACTION_PICK).setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        @Suppress("DEPRECATION") fragment.startActivityForResult(intent, 1)
    }
}

class AlbumPermissionDenied(private val fragment: CreateFaqFragment) : Runnable {
    override fun run() {
        MediaUtils.showToast(fragment.getString(R.string.gaming_mobile_faq_no_permission))
    }
}

object UnsupportedImageTypeNotice : Runnable {
    override fun run() {
        MediaUtils.showToast(getResString(R.string.gaming_mobile_faq_unsupported_type))
    }
}

/** Selects the tapped question type. */
class QuestionTypeClickListener(
    private val adapter: CreateFaqFragment.QuestionTypeAdapter,
    private val holder: CreateFaqFragment.QuestionTypeViewHolder
) : View.OnClickListener {
    override fun onClick(v: View) {
        if (holder.bindingAdapterPosition == RecyclerView.NO_POSITION) return
        adapter.selectedIndex = holder.bindingAdapterPosition
        adapter.notifyDataSetChanged()
    }
}

/** Uploads the file with the token; the photo then shows uploaded or failed. */
class UploadTokenCallback(private val fragment: CreateFaqFragment, private val filePath: String) : SimpleHttp.SuccessCallback<TokenResponse> {
    override fun onSuccess(response: TokenResponse) {
        val request = SimpleHttp.Request(UrlConfig.url("/api/v2/upload"))
        request.params["token"] = response.token
        request.params["file"] = Base64.encodeToString(File(filePath).readBytes(), Base64.NO_WRAP)
        request.responseHandler = { uploaded(fragment, filePath, it.optString("url")) }
        request.failureCallback = SimpleHttp.FailureCallback { _, _ -> uploaded(fragment, filePath, null) }
        SimpleHttp.Client.enqueue(request)
    }
}

/** Without a token no upload runs: the photos still uploading fail. */
class UploadTokenFailureCallback(private val fragment: CreateFaqFragment) : SimpleHttp.FailureCallback {
    override fun onFailure(code: Int, msg: String?) {
        fragment.photoAdapter?.photos?.filter { it.state == 0 }?.forEach { uploaded(fragment, it.path, null) }
    }
}

/**
 * Sets the photo of [filePath] to uploaded (2) or, with no [url], failed (3). uploadedUrls keeps
 * one entry per photo at the photo's position, null where nothing is stored.
 */
internal fun uploaded(fragment: CreateFaqFragment, filePath: String, url: String?) {
    val adapter = fragment.photoAdapter ?: return
    val index = adapter.photos.indexOfFirst { it.path == filePath }
    if (index < 0) return
    while (fragment.uploadedUrls.size <= index) fragment.uploadedUrls.add(null)
    fragment.uploadedUrls[index] = url
    adapter.updateItem(index, if (url == null) 3 else 2, 0)
}
