/*
 * Builds a feedback form where the user enters a description and a contact, picks one question
 * type from a server-loaded list, and attaches images before sending everything as one feedback
 * request. When the view is created, it requests the unread-reply count, which drives a red badge,
 * and the question types, which fall back to three built-in strings if the response is empty or
 * fails. Picked images pass through onActivityResult for type and size checks, then photoPicked
 * adds them to the photo list and requests an upload token. photoCount and uploadedUrls are the
 * shared state that submission, deletion and teardown all read. Removing a photo or leaving the
 * view without submitting sends each uploaded URL through deletePicture, which first gets a delete
 * token and then starts the delete task.
 */
package com.netease.android.cloudgame.gaming.faq

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.cloud.client.common.concurrent.executor.ImageDeleteTask
import app.cloud.client.common.event.EventBusProvider
import app.event.Subscribe
import app.cloud.client.common.gaming.databinding.GamingMobileFaqBinding
import app.cloud.client.common.gaming.databinding.GamingMobileFaqQuestionTypeItemBinding
import app.cloud.client.common.gaming.feedback.AlbumPermissionDenied
import app.cloud.client.common.gaming.feedback.AlbumPermissionGranted
import app.cloud.client.common.gaming.feedback.FeedbackFailureCallback
import app.cloud.client.common.gaming.feedback.FeedbackRequest
import app.cloud.client.common.gaming.feedback.FeedbackSuccessCallback
import app.cloud.client.common.gaming.feedback.QuestionTypeClickListener
import app.cloud.client.common.gaming.feedback.UnsupportedImageTypeNotice
import app.cloud.client.common.gaming.feedback.UploadTokenCallback
import app.cloud.client.common.gaming.feedback.UploadTokenFailureCallback
import app.cloud.client.common.gaming.feedback.UploadTokenRequest
import app.cloud.client.common.gaming.feedback.photo.OnItemClickListener
import app.cloud.client.common.gaming.feedback.photo.PhotoAdapter
import app.cloud.client.common.gaming.model.FaqReplyEvent
import app.cloud.client.common.gaming.model.PhotoItem
import app.cloud.client.common.gaming.model.QuestionTypesResponse
import app.cloud.client.common.log.LogUtil
import app.cloud.client.common.remote.ImageConfig
import app.cloud.client.common.remote.ImageDeleteCallback
import app.cloud.client.common.remote.UrlConfig
import app.cloud.client.common.service.ServiceManager
import app.cloud.client.common.service.api.permission.PermissionService
import app.cloud.client.common.service.api.upload.TokenResponse
import app.cloud.client.common.ui.ScreenUtils
import app.cloud.client.common.ui.decoration.ListItemDecorationHelper
import com.netease.android.cloudgame.commonui.view.CountPromptEditText
import com.netease.android.cloudgame.commonui.view.IconButton
import com.netease.android.cloudgame.commonui.view.LoaderLayout
import com.netease.android.cloudgame.gaming.R
import com.netease.android.cloudgame.gaming.view.HideKeyBoardConstraintLayout
import com.netease.android.cloudgame.lifecycle.ForegroundTaskManager
import com.netease.android.cloudgame.network.SimpleHttp
import com.netease.android.cloudgame.plugin.export.data.ImageInfo
import com.netease.android.cloudgame.plugin.export.interfaces.IViewImageService
import com.netease.android.cloudgame.utils.ImageUtils
import com.netease.android.cloudgame.utils.expandClickArea
import com.netease.android.cloudgame.utils.getResString
import com.netease.android.cloudgame.utils.gone
import com.netease.android.cloudgame.utils.setClickListener
import com.netease.android.cloudgame.utils.visible
import lib.common.android.support.helper.MediaUtils
import org.json.JSONObject
import java.io.File
import java.net.URLEncoder

/**
 * Hosts decide what the back and history taps do through the two listener properties; the fragment
 * itself never navigates and only forwards the tapped view.
 */
class CreateFaqFragment : Fragment() {

    /**
     * Assigned at the end of onCreateView; any callback that reads it must run after that point,
     * or the lateinit access throws.
     */
    lateinit var binding: GamingMobileFaqBinding

    /**
     * 返回按钮点击事件
     */
    var backClickListener: View.OnClickListener? = null

    /**
     * 意见反馈历史点击事件
     */
    var historyClickListener: View.OnClickListener? = null

    /**
     * Created in onViewCreated; submit dereferences it with !!, so the submit button relies on
     * onViewCreated having run.
     */
    var questionTypeAdapter: QuestionTypeAdapter? = null
    /**
     * Count of images accepted after compression. The compress callback increments it and
     * PhotoDeleteListener decrements it. It sets the insert position in photoPicked and controls
     * the upload icon, which is hidden above 2 and shown again below 3.
     */
    var photoCount = 0
    var photoAdapter: PhotoAdapter? = null
    /**
     * Read only in onDestroyView: while it is false, every non-null entry of uploadedUrls is
     * deleted when the view is torn down.
     */
    var submitted = false
    /**
     * Last unread count from the server; each onFaqReplyRead event lowers it by one, never below
     * zero.
     */
    var unreadCount = 0
    /**
     * Starts at 0, which matches neither ORIENTATION_PORTRAIT nor ORIENTATION_LANDSCAPE, so the
     * first applyOrientation call with either value always lays out the title bar.
     */
    var orientation = 0
    /**
     * Sent as img_urls on submit and read on delete. PhotoDeleteListener removes the entry at the
     * same position as the deleted photo, so its order must match the photo list. Null entries are
     * kept but skipped when deleting.
     */
    val uploadedUrls = mutableListOf<String?>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.gaming_mobile_faq, container, false)

        // 布局中缺少必需的控件时抛出异常
        fun <T : View> findRequired(id: Int): T = view.findViewById<T>(id)
            ?: throw NullPointerException("Missing required view with ID: " + view.resources.getResourceName(id))

        // Each lookup goes through findRequired, so a layout missing any of these IDs fails at
        // once with the resource name instead of later with a bare null.
        val history = findRequired<TextView>(R.id.gaming_feedback_history)
        val historyRed = findRequired<View>(R.id.gaming_feedback_history_red)
        val back = findRequired<ImageView>(R.id.gaming_mobile_faq_back)
        val submit = findRequired<Button>(R.id.gaming_mobile_faq_btn)
        val edit1 = findRequired<CountPromptEditText>(R.id.gaming_mobile_faq_edit1)
        val edit2 = findRequired<CountPromptEditText>(R.id.gaming_mobile_faq_edit2)
        val loader = findRequired<LoaderLayout>(R.id.gaming_mobile_faq_loader_layout)
        val portraitGap = findRequired<View>(R.id.gaming_mobile_faq_portrait_gap)
        val rvPhotos = findRequired<RecyclerView>(R.id.gaming_mobile_faq_rv_photos)
        val rvQuestionType = findRequired<RecyclerView>(R.id.gaming_mobile_faq_rv_question_type)
        val uploadPhoto = findRequired<ImageView>(R.id.gaming_mobile_faq_upload_photo)
        val titleBar = findRequired<ConstraintLayout>(R.id.none_use_id_1)
        val title = findRequired<TextView>(R.id.title_tv)

        // The root is cast to HideKeyBoardConstraintLayout, so the layout's root element must be
        // that type or the cast throws ClassCastException.
        val viewBinding = GamingMobileFaqBinding(view as HideKeyBoardConstraintLayout,
            history,
            historyRed,
            back,
            submit,
            edit1,
            edit2,
            loader,
            portraitGap,
            rvPhotos,
            rvQuestionType,
            uploadPhoto,
            titleBar,
            title,
        )
        // Widens the back icon's touch target by 16dp, converted to pixels.
        viewBinding.gamingMobileFaqBack.expandClickArea(MediaUtils.dpToPx(16))
        viewBinding.gamingMobileFaqBack.setClickListener {
            performBack()
        }
        viewBinding.gamingMobileFaqBtn.setClickListener {
            val description = binding.gamingMobileFaqEdit1.text.toString()
            val contact = binding.gamingMobileFaqEdit2.text.toString()
            // Both fields must be non-empty; otherwise only a toast is shown and no request is
            // sent.
            if (description.isNotEmpty() && contact.isNotEmpty()) {
                val request = FeedbackRequest(UrlConfig.url("/api/v2/feedbacks"))
                request.params.put("description", description)
                request.params.put("contact", contact)
                request.params.put("game_type", "mobile")
                request.params.put("game_name", "ymjh_mini_1")
                // Indexing questionTypes by selectedIndex assumes the list was already filled by
                // the question-type request or its fallback; selectedIndex starts at 0, the first
                // type.
                val typeAdapter = questionTypeAdapter!!
                request.params.put("tags", listOf(typeAdapter.questionTypes[typeAdapter.selectedIndex]))
                // The list object itself is put into the params, so it holds whatever URLs upload
                // callbacks have added by the time of the tap.
                request.params.put("img_urls", uploadedUrls)
                // The success callback receives this fragment, while the failure callback is a
                // shared object with no fragment reference.
                request.successCallback = FeedbackSuccessCallback(this@CreateFaqFragment)
                request.failureCallback = FeedbackFailureCallback
                SimpleHttp.Client.enqueue(request)
            } else {
                MediaUtils.showToast("\u8bf7\u8f93\u5165\u5b8c\u6574\u5185\u5bb9")
            }
        }
        viewBinding.gamingFeedbackHistory.setClickListener { historyClickListener?.onClick(binding.gamingFeedbackHistory) }

        // Tapping the upload icon only asks for permission; what follows a grant or a denial is
        // left to AlbumPermissionGranted and AlbumPermissionDenied.
        viewBinding.root.findViewById<View>(R.id.gaming_mobile_faq_upload_photo)?.setClickListener {
            requestPhotoPermission()
        }
        viewBinding.gamingMobileFaqLoaderLayout.loadingChecker =
            LoaderLayout.LoadingChecker(requireContext())
        this.binding = viewBinding

        // A clickable root consumes touches on its empty areas, so taps on the form do not fall
        // through to views beneath the fragment.
        binding.root.isClickable = true

        // Applies the orientation once, after the first layout pass, reading it from the attached
        // view's configuration.
        binding.root.viewTreeObserver.addOnGlobalLayoutListener(OrientationLayoutListener(binding.root, this))

        return this.binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Runs independently of the question-type request; on failure nothing happens and the
        // badge stays as it was.
        val unreadRequest = UnreadCountRequest(UrlConfig.url("/api/v2/feedbacks/unread_count"))
        unreadRequest.responseHandler = UnreadCountHandler(this)
        unreadRequest.failureCallback = UnreadCountFailureCallback
        SimpleHttp.Client.enqueue(unreadRequest)

        // The loader stays in loading state until the question-type request ends; both its success
        // and failure callbacks switch to content.
        binding.gamingMobileFaqLoaderLayout.showLoading()

        binding.gamingMobileFaqRvQuestionType.apply {
            val typeAdapter = QuestionTypeAdapter().apply {
                // Each bound item reports whether it is the selected one, and updateTypeButton
                // then sets isSelected and clears the icon of unselected buttons.
                selectionListener = { isSelected, itemView ->
                    (itemView as? IconButton)?.let {
                        updateTypeButton(isSelected, it)
                    }
                }
            }
            questionTypeAdapter = typeAdapter

            adapter = typeAdapter
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            // Passes the 8dp value to the first two Space arguments and 0 to the last two.
            ListItemDecorationHelper().let {
                val space = MediaUtils.dpToPx(8)
                it.itemSpace = it.Space(space, space, 0, 0)
                addItemDecoration(it)
            }
        }

        val gameId = "aecfpxqghqaaaai7-g-h42##1"
        // If encoding throws, the error is logged and the raw id is used unencoded so the request
        // is still sent.
        val encodedGameId = try {
            URLEncoder.encode(gameId, "UTF-8")
        } catch (e: Exception) {
            LogUtil.error("CreateFaqFragment", e)
            gameId
        }

        val request = QuestionTypesRequest(
            UrlConfig.formatUrl("/api/v2/feedbacks/micro_question_types?game_id=%s", encodedGameId)
        )
        request.successCallback = object : SimpleHttp.SuccessCallback<QuestionTypesResponse> {
            override fun onSuccess(response: QuestionTypesResponse) {
                // Null or empty questionTypes are replaced by the same three built-in strings used
                // on failure, so after either callback the chip list has entries.
                if (response.questionTypes.isNullOrEmpty()) {
                    response.questionTypes = listOf(
                        getResString(R.string.gaming_mobile_faq_question_type_text_1),
                        getResString(R.string.gaming_mobile_faq_question_type_text_2),
                        getResString(R.string.gaming_mobile_faq_question_type_text_4)
                    )
                }
                binding.gamingMobileFaqLoaderLayout.showContent()
                questionTypeAdapter?.setQuestionTypes(response.questionTypes!!)
            }
        }
        request.failureCallback = object : SimpleHttp.FailureCallback {
            override fun onFailure(code: Int, msg: String?) {
                binding.gamingMobileFaqLoaderLayout.showContent()
                questionTypeAdapter?.setQuestionTypes(
                    listOf(
                        getResString(R.string.gaming_mobile_faq_question_type_text_1),
                        getResString(R.string.gaming_mobile_faq_question_type_text_2),
                        getResString(R.string.gaming_mobile_faq_question_type_text_4)
                    )
                )
            }
        }

        SimpleHttp.Client.enqueue(request)
        // Pairs with unregister in onDestroyView; this registration is what routes onFaqReplyRead
        // events to on().
        EventBusProvider.bus.register(this)

        // Captured by the retry, preview and delete listeners for bounds and state checks, and
        // handed to PhotoAdapter.
        val photos = ArrayList<PhotoItem>()

        // 点击上传失败的图片时重试上传
        val retryListener = object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Only an in-range item whose state is 3 is retried, with isRetry true so it is
                // updated in place instead of added again.
                if (position >= 0 && position <= photos.size - 1 && photos[position].state == 3) {
                    photoPicked(photos[position].path, true)
                }
            }
        }

        // 点击已上传的图片时查看大图
        val previewListener = object : OnItemClickListener {
            override fun onItemClick(view: View, position: Int) {
                // Only an in-range item in state 2 opens the viewer. ImageInfo receives the tapped
                // view's size, its screen position from getLocationOnScreen, and the path from
                // photoAdapter's list at the same position.
                if (position >= 0 && position <= photos.size - 1 && photos[position].state == 2) {
                    val service = ServiceManager.getNamedService("image", IViewImageService::class.java)
                    val activity = requireActivity()
                    val info = ImageInfo().apply {
                        url = photoAdapter!!.photos[position].path
                        width = view.width
                        height = view.height
                        IntArray(2).apply {
                            view.getLocationOnScreen(this)
                            screenX = this[0]
                            screenY = this[1]
                        }
                    }
                    service.showImages(activity, arrayListOf(info), 0)
                }
            }
        }

        photoAdapter = PhotoAdapter(photos)

        // With itemAnimator set to null, insert, remove and range-change notifications redraw
        // immediately without the default animations.
        binding.root.findViewById<RecyclerView>(R.id.gaming_mobile_faq_rv_photos)?.apply {
            val adapterOfPhotos = photoAdapter!!
            adapterOfPhotos.onDeleteListener = PhotoDeleteListener(adapterOfPhotos, this@CreateFaqFragment, photos)
            adapterOfPhotos.onRetryListener = retryListener
            adapterOfPhotos.onPreviewListener = previewListener
            adapter = adapterOfPhotos
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            itemAnimator = null
        }
    }

    // 添加选中的图片（或重试上传失败的图片）并请求上传token
    private fun photoPicked(filePath: String, isRetry: Boolean) {
        if (isRetry) {
            // On retry the retried item (found by its path) is set back to state 0 in place instead of being added again.
            photoAdapter!!.updateItem(photoAdapter!!.photos.indexOfFirst { it.path == filePath }, 0, 0)
        } else {
            // A new image goes in at photoCount - 1. The compress callback has already incremented
            // photoCount, so the first image lands at index 0 and the second at 1. If that index
            // is outside 0..size, the insert is skipped.
            val adapter = photoAdapter!!
            val index = photoCount - 1
            if (index >= 0 && index <= adapter.photos.size) {
                val size = adapter.photos.size
                adapter.photos.add(index, PhotoItem(filePath, 0, 0))
                adapter.notifyItemInserted(size)
                adapter.notifyItemRangeChanged(index, adapter.photos.size - index)
            }
        }

        // Both paths request a fresh upload token, and UploadTokenCallback receives the path so
        // its result can be tied back to this file.
        val request = UploadTokenRequest(UrlConfig.url("/api/v2/upload-tokens"))
        request.successCallback = UploadTokenCallback(this, filePath)
        request.failureCallback = UploadTokenFailureCallback(this)
        SimpleHttp.Client.enqueue(request)
    }

    /**
     * Deletion takes two steps. This request asks the server for a delete token for the file URL,
     * then TokenDeleteCallback starts the delete task. If getting the token fails, the deletion is
     * dropped silently.
     */
    fun deletePicture(filepath: String) {
        val request = GenDeleteTokenRequest(UrlConfig.url("/api/v2/gen_delete_token"))
        request.params.put("file_url", filepath)
        request.successCallback = TokenDeleteCallback(filepath)
        request.failureCallback = DeleteFailureCallback
        SimpleHttp.Client.enqueue(request)
    }

    private fun performBack() {
        backClickListener?.onClick(binding.gamingMobileFaqBack)
    }

    /**
     * Selected buttons keep their current icon; only unselected ones have it cleared.
     */
    private fun updateTypeButton(isSelected: Boolean, button: IconButton) {
        button.isSelected = isSelected

        if (!isSelected) {
            button.setIcon(null)
        }
    }

    /**
     * Asks PermissionService for READ_EXTERNAL_STORAGE on behalf of this fragment's activity; both
     * outcome handlers receive this fragment.
     */
    private fun requestPhotoPermission() {
        ServiceManager.getService(
            PermissionService::class.java
        )
            .requestPermission(
                "android.permission.READ_EXTERNAL_STORAGE",
                AlbumPermissionGranted(this),
                AlbumPermissionDenied(this),
                this.requireActivity()
            )
    }

    // 压缩与上传图片
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Results other than RESULT_OK are ignored, whatever the request code.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // 从相册返回
        if (requestCode == 1) {
            LogUtil.info("CreateFaqFragment", "return from album, data is ${data?.data}")
            // The path and the URI are resolved separately: the URI drives the type check, and the
            // path is what gets compressed.
            val imagePath = MediaUtils.getPathFromUri(data?.data)
            LogUtil.debug("CreateFaqFragment", "Picture path is $imagePath")
            val uri = data?.data
            // With a null URI the type check is skipped entirely, and only a null imagePath stops
            // the flow.
            if (uri != null) {
                val context = requireContext()
                var type: String? = null
                if (uri.scheme != null) {
                    // content URIs take their extension from the resolver's MIME type; other
                    // schemes take it from the file path. A URI with no scheme leaves the type
                    // null.
                    type = if (ContentResolver.SCHEME_CONTENT == uri.scheme) {
                        val cr = context.contentResolver
                        MimeTypeMap.getSingleton().getExtensionFromMimeType(cr.getType(uri))
                    } else {
                        MimeTypeMap
                            .getFileExtensionFromUrl(Uri.fromFile(File(uri.path)).toString())
                    }
                }
                LogUtil.debug("CreateFaqFragment", "current selected picture type = $type")
                // Only png, jpeg and jpg pass, compared case-insensitively. A null type returns
                // silently; any other type shows UnsupportedImageTypeNotice in the foreground,
                // then returns.
                if (type == null || !(type.equals("png", true) || type.equals("jpeg", true) || type.equals("jpg", true))) {
                    if (null != type) ForegroundTaskManager.runInForeground(UnsupportedImageTypeNotice, Any())
                    return
                }
            }
            if (imagePath == null) {
                return
            }
            val callback: (File) -> Unit = callback@{ file ->
                LogUtil.info(
                    "CreateFaqFragment", "file size is ${file.length() / 1024}KB after compress"
                )
                // The limit is 5 * 1024 * 1024 = 5,242,880 bytes. A 5,300,000-byte file is
                // rejected with a toast, photoCount stays unchanged and no upload starts.
                if (file.length() > 5 * 1024 * 1024) {
                    // 文件过大提示上传失败
                    ForegroundTaskManager.runInForeground(Runnable {
                        MediaUtils.showToast("\u56fe\u7247\u8fc7\u5927\uff0c\u4e0a\u4f20\u5931\u8d25")
                    }, Any())
                    return@callback
                }
                // Counted before photoPicked, which uses photoCount - 1 as the insert index. After
                // the third accepted image photoCount is 3 and the upload icon is hidden.
                photoCount++
                if (photoCount > 2) {
                    binding.root.findViewById<View>(R.id.gaming_mobile_faq_upload_photo)
                        ?.gone()
                }
                photoPicked(file.absolutePath, false)
            }
            // An empty path is dropped without compression or notice.
            if (imagePath.isNotEmpty()) {
                ImageUtils.autoCompress(imagePath, 2048, callback, 90)
            }
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        applyOrientation(newConfig.orientation)
    }

    /**
     * Does nothing when the orientation equals the stored one. Portrait uses 16dp side padding and
     * a 40dp title bar. With a cutout, the cutout height is added as top padding and as extra bar
     * height. Landscape uses 57dp padding and a 32dp bar with no top padding. For example, if
     * dpToPx(40) gives 120 and the cutout height is 80, the portrait bar is 200 tall.
     */
    private fun applyOrientation(screenOrientation: Int) {
        if (this.orientation != screenOrientation) {
            orientation = screenOrientation
            val padding = if (orientation == Configuration.ORIENTATION_PORTRAIT) MediaUtils.dpToPx(16) else MediaUtils.dpToPx(57)
            val cutoutPaddingTop = ScreenUtils.getCutoutHeight(requireActivity())
            val lp = binding.noneUseId1.layoutParams
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                val cutoutHeight = if (ScreenUtils.hasCutout(requireActivity())) {
                    binding.noneUseId1.setPadding(padding, cutoutPaddingTop, padding, 0)
                    MediaUtils.dpToPx(40) + cutoutPaddingTop
                } else {
                    binding.noneUseId1.setPadding(padding, 0, padding, 0)
                    MediaUtils.dpToPx(40)
                }
                lp.height = cutoutHeight
            } else {
                lp.height = MediaUtils.dpToPx(32)
                binding.noneUseId1.setPadding(padding, 0, padding, 0)
            }
            // Reassigning layoutParams is what makes the new height take effect.
            binding.noneUseId1.layoutParams = lp
            // The loader layout gets the same side padding, so the content lines up with the title
            // bar.
            binding.gamingMobileFaqLoaderLayout.setPadding(padding, 0, padding, 0)
        }
    }

    /**
     * Each event lowers unreadCount by one but not below zero, and the badge is hidden at zero.
     * With a count of 2, the badge stays after the first event and hides after the second.
     */
    @Subscribe("onFaqReplyRead")
    fun on(event: FaqReplyEvent) {
        if (unreadCount > 0) {
            unreadCount -= 1
        }
        if (unreadCount <= 0) {
            binding.gamingFeedbackHistoryRed.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        EventBusProvider.bus.unregister(this)

        // Unless the form was submitted, each non-null uploaded URL is deleted on the server
        // before the view goes away.
        if (!submitted && uploadedUrls.isNotEmpty()) {
            uploadedUrls.forEach {
                if (it != null) {
                    deletePicture(it)
                }
            }
        }
        super.onDestroyView()
    }

    private class UnreadCountHandler(
        private val createFaqFragment: CreateFaqFragment
    ) : (JSONObject) -> Unit {
        override fun invoke(response: JSONObject) {
            // optInt yields 0 when count is absent. A positive value shows the badge; zero or less
            // leaves it unchanged.
            createFaqFragment.unreadCount = response.optInt("count")
            if (createFaqFragment.unreadCount > 0) {
                createFaqFragment.binding.gamingFeedbackHistoryRed.visibility = View.VISIBLE
            }
        }
    }

    private object UnreadCountFailureCallback : SimpleHttp.FailureCallback {
        override fun onFailure(code: Int, msg: String?) {
            // 获取未读数失败时不做处理
        }
    }

    private object DeleteFailureCallback : SimpleHttp.FailureCallback {
        override fun onFailure(code: Int, msg: String?) {
            // 获取删除token失败时不做处理
        }
    }

    private class OrientationLayoutListener(
        private val layout: HideKeyBoardConstraintLayout,
        private val createFaqFragment: CreateFaqFragment
    ) : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removes itself on its first call, so the configuration is read here exactly once;
            // later changes arrive through onConfigurationChanged.
            layout.viewTreeObserver.removeOnGlobalLayoutListener(this)

            val screenOrientation = layout.context.resources.configuration.orientation
            createFaqFragment.applyOrientation(screenOrientation)
        }
    }

    inner class QuestionTypeViewHolder(view: View): RecyclerView.ViewHolder(view) {
        /**
         * The item layout's root is the IconButton itself, passed both as the binding root and as
         * its single child.
         */
        val holderBinding = GamingMobileFaqQuestionTypeItemBinding(
            view as IconButton, view
        )
    }

    private class PhotoDeleteListener(
        private val adapter: PhotoAdapter,
        private val createFaqFragment: CreateFaqFragment,
        private val items: List<PhotoItem>
    ) : OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            LogUtil.info("CreateFaqFragment", "delete photo position = $position")
            // Out-of-range positions and items whose state is neither 2 nor 3 are ignored.
            if (position >= items.size || position < 0) {
                return
            }
            if ((items[position].state != 2) && (items[position].state != 3)) {
                return
            }
            // Going from 3 to 2 photos drops below 3, so the upload icon is shown again.
            createFaqFragment.photoCount--
            if (createFaqFragment.photoCount < 3) {
                createFaqFragment.binding.root.findViewById<View>(R.id.gaming_mobile_faq_upload_photo)?.visible()
            }
            if (position >= 0 && position <= adapter.photos.size - 1) {
                adapter.photos.removeAt(position)
                adapter.notifyItemRemoved(position)
                adapter.notifyItemRangeChanged(position, adapter.photos.size - position)
            }
            // uploadedUrls is trimmed at the same position as the photo, and the removed URL, if
            // non-null, is deleted on the server.
            val filepath = createFaqFragment.uploadedUrls.removeAt(position)
            if (filepath != null) {
                createFaqFragment.deletePicture(filepath)
            }
        }
    }

    /**
     * selectedIndex is read on every bind and on submit; clicks go to QuestionTypeClickListener,
     * which receives this adapter and the holder.
     */
    inner class QuestionTypeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        var questionTypes = mutableListOf<String>()
        var selectedIndex = 0
        var selectionListener: ((Boolean, View) -> Unit)? = null

        override fun getItemCount(): Int = questionTypes.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            (holder as QuestionTypeViewHolder).apply {
                holderBinding.gamingMobileFaqQuestionTypeItem.text = questionTypes[position]

                selectionListener?.invoke(selectedIndex == position, holderBinding.root)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.gaming_mobile_faq_question_type_item, parent, false)
                ?: throw NullPointerException("rootView")
            // The inflated root must be an IconButton, or this cast throws.
            val button = view as IconButton
            val holder = QuestionTypeViewHolder(button)
            button.setOnClickListener(QuestionTypeClickListener(this, holder))
            return holder
        }

        /**
         * Replaces the contents in place and rebinds every item, so selection styling is reapplied
         * through onBindViewHolder. JvmName avoids a JVM signature clash with the generated setter
         * of questionTypes.
         */
        @SuppressLint("NotifyDataSetChanged")
        @JvmName("updateQuestionTypes")
        fun setQuestionTypes(list: List<String>) {
            questionTypes.clear()
            questionTypes.addAll(list)
            notifyDataSetChanged()
        }
    }

    private class QuestionTypesRequest(
        url: String
    ) : SimpleHttp.JsonRequest<QuestionTypesResponse>(url)

    private class GenDeleteTokenRequest(
        url: String
    ) : SimpleHttp.JsonRequest<TokenResponse>(url)

    /**
     * A plain request whose JSON response goes to UnreadCountHandler instead of being parsed into
     * a typed model.
     */
    private class UnreadCountRequest(
        url: String
    ) : SimpleHttp.Request(url)

    private class TokenDeleteCallback(
        private val filepath: String
    ) : SimpleHttp.SuccessCallback<TokenResponse> {
        /**
         * Nothing happens without a token. With one, an ImageDeleteTask starts under a key made
         * from the config's bucket and scene plus a _delete suffix, and ImageDeleteCallback gets
         * the config, the file URL and the token.
         */
        override fun onSuccess(response: TokenResponse) {
            LogUtil.info("CreateFaqFragment", "token is ${response.token}")
            response.token?.let { token ->
                val config = ImageConfig.obtain(
                    "cg-image", false
                )
                ImageDeleteTask.start(
                    "${config.bucket}_${config.scene}_delete", ImageDeleteCallback(
                        config, filepath, token
                    ), null
                )
            }
        }
    }
}
