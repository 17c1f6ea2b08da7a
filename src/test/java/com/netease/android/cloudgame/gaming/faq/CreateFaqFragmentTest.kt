/*
 * Robolectric tests for CreateFaqFragment against a local stub API server started for each test.
 * Each test adds a fresh fragment to a new activity and drives it through its binding, its
 * adapters and onActivityResult, polling with waitUntil because requests and uploads finish on
 * other threads. They cover question types and their built-in fallback, submitting and refusing
 * the form, the album permission, file type and size checks, the three-photo limit, retrying a
 * failed upload, preview and delete, the reply red dot, and deleting uploads when the fragment
 * leaves unsubmitted.
 */
package com.netease.android.cloudgame.gaming.faq

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import app.cloud.client.common.event.EventBusProvider
import app.cloud.client.common.gaming.feedback.photo.PhotoAdapter
import app.cloud.client.common.gaming.model.FaqReplyEvent
import app.stub.ApiServer
import com.netease.android.cloudgame.utils.dpToPx
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import testing.startServer
import testing.waitUntil
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CreateFaqFragmentTest {
    private var server: ApiServer = startServer()
    private lateinit var activity: AppCompatActivity
    private lateinit var fragment: CreateFaqFragment
    /**
     * Getters, so after show() builds a new fragment they read the new one.
     */
    private val b get() = fragment.binding
    private val photos get() = fragment.photoAdapter!!.photos
    private val toast get() = ShadowToast.getTextOfLatestToast()
    /**
     * The list the fragment falls back to when the server sends no types or fails.
     */
    private val builtIn = listOf("游戏问题", "充值问题", "其他问题")

    @After
    fun stop() = server.stop()

    /**
     * Tests call this again to reload after changing the server; each call builds a new activity
     * and fragment.
     */
    @Before
    fun show() {
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        fragment = CreateFaqFragment()
        // commitNow creates the fragment's views before the test reads the binding.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    }

    private fun types(): List<String> {
        // Types arrive from the server off the main thread, so this polls until the adapter has
        // items.
        waitUntil { fragment.questionTypeAdapter!!.itemCount > 0 }
        return fragment.questionTypeAdapter!!.questionTypes
    }

    private fun typeButton(i: Int) = b.gamingMobileFaqRvQuestionType.findViewHolderForAdapterPosition(i)!!.itemView

    private fun photo(i: Int) = b.gamingMobileFaqRvPhotos.findViewHolderForAdapterPosition(i) as PhotoAdapter.Holder

    /**
     * The bytes count up and wrap, so the file is no real image; its extension and size are what
     * the fragment's checks see.
     */
    private fun file(name: String, size: Int = 64) =
        File(activity.cacheDir, name).apply { writeBytes(ByteArray(size) { it.toByte() }) }

    /**
     * Feeds a file URI straight into onActivityResult without opening the album.
     */
    @Suppress("DEPRECATION")
    private fun pick(name: String, size: Int = 64) =
        fragment.onActivityResult(1, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file(name, size))))

    /**
     * Returns the index of the last photo in the wanted state, or -1. State 2 is the uploaded
     * state shown as uploaded text below, and 3 is what an upload reaches with the server stopped.
     */
    private fun upload(name: String, state: Int = 2): Int {
        val count = photos.size
        pick(name)
        // Waits for the new photo and for every photo to leave state 0, so an earlier retry still
        // pending also holds the wait.
        waitUntil { photos.size > count && photos.none { it.state == 0 } }
        return photos.indexOfLast { it.state == state }
    }

    @Test
    fun opensWithLoaderAndShowsServerTypesFirstSelected() {
        // The loader shows before the types arrive and is gone once they do.
        assertEquals(View.VISIBLE, b.gamingMobileFaqLoaderLayout.loadingView!!.visibility)
        assertEquals(listOf("账号问题", "画面卡顿", "闪退"), types())
        assertEquals(View.GONE, b.gamingMobileFaqLoaderLayout.loadingView!!.visibility)
        assertTrue(typeButton(0).isSelected)
        typeButton(2).performClick()
        // Idles the main looper so the click's selection change is applied before the checks.
        shadowOf(activity.mainLooper).idle()
        assertEquals(2, fragment.questionTypeAdapter!!.selectedIndex)
        assertTrue(typeButton(2).isSelected && !typeButton(0).isSelected)
    }

    @Test
    fun emptyOrFailedTypesFallBackToBuiltIn() {
        // First the server answers with an empty list; later it is stopped, so the request fails.
        server.questionTypes.clear()
        show()
        assertEquals(builtIn, types())
        server.stop()
        show()
        assertEquals(builtIn, types())
    }

    @Test
    fun submitPostsFeedbackWithTypeAndImages() {
        // Waits for the types so the first one is selected and becomes the single tag.
        types()
        upload("a.png")
        val url = fragment.uploadedUrls[0]
        b.gamingMobileFaqEdit1.setText("crash")
        b.gamingMobileFaqEdit2.setText("qq 1")
        b.gamingMobileFaqBtn.performClick()
        waitUntil { fragment.submitted }
        assertEquals("提交成功", toast)
        // The posted feedback must carry both texts, the fixed game type, the default GAME_ID as
        // the name, the selected type as its one tag and the uploaded URL.
        assertEquals(mapOf("description" to "crash", "contact" to "qq 1", "game_type" to "mobile",
            "game_name" to "ymjh_mini_1", "tags" to listOf("账号问题"), "img_urls" to listOf(url)), server.feedbacks[0])
    }

    @Test
    fun incompleteFormIsRefusedAndFailureIsTold() {
        types()
        b.gamingMobileFaqEdit1.setText("crash")
        // The contact field is empty, so the click is refused with a toast and sends nothing.
        b.gamingMobileFaqBtn.performClick()
        assertEquals("请输入完整内容", toast)
        // Gives any request time to reach the server log before checking that none was sent.
        Thread.sleep(200)
        assertTrue(server.log.none { it.startsWith("/api/v2/feedbacks?") })
        b.gamingMobileFaqEdit2.setText("qq")
        // With the form complete but the server stopped, the failure toast appears and submitted
        // stays false.
        server.stop()
        b.gamingMobileFaqBtn.performClick()
        waitUntil { toast.startsWith("提交失败：") }
        assertTrue(!fragment.submitted)
    }

    @Test
    fun addPhotoAsksPermissionOpensAlbumAndUploads() {
        val read = Manifest.permission.READ_EXTERNAL_STORAGE
        // One round: the click must request exactly this permission through the system's
        // permission activity, then the answer is fed back.
        fun answer(result: Int) {
            b.gamingMobileFaqUploadPhoto.performClick()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(read), request.requestedPermissions.toList())
            val asking = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, asking.action)
            activity.onRequestPermissionsResult(request.requestCode, arrayOf(read), intArrayOf(result))
        }
        answer(PackageManager.PERMISSION_DENIED)
        assertEquals("没有读取相册的权限", toast)
        // A denied answer opens no album.
        assertNull(shadowOf(activity).nextStartedActivityForResult)
        // A new activity and fragment, so the next round starts without the earlier request.
        show()
        answer(PackageManager.PERMISSION_GRANTED)
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).nextStartedActivityForResult.intent.action)
        // Kept so the next click can be shown to request nothing new.
        val asked = shadowOf(activity).lastRequestedPermission
        // Once the permission is granted, a click skips the request and opens the album.
        shadowOf(activity.application).grantPermissions(read)
        b.gamingMobileFaqUploadPhoto.performClick()
        assertSame(asked, shadowOf(activity).lastRequestedPermission)
        val album = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, album.intent.action)
        // receiveResult routes the picked file back through the activity, unlike pick(), which
        // calls the fragment directly.
        shadowOf(activity).receiveResult(album.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file("b.jpg"))))
        waitUntil { photos.size == 1 && photos[0].state == 2 }
        assertEquals("已上传", photo(0).status.text)
        // The server holds exactly the one uploaded URL.
        assertEquals(listOf(fragment.uploadedUrls[0]), server.images.keys.toList())
    }

    @Test
    fun onlyPngAndJpegUnder5MbAreAdded() {
        pick("c.gif")
        waitUntil { toast == "仅支持png、jpg、jpeg格式的图片" }
        // One byte over 5 MiB is rejected.
        pick("d.png", 5 * 1024 * 1024 + 1)
        waitUntil { toast == "图片过大，上传失败" }
        // Neither refused file is counted or listed.
        assertEquals(0, fragment.photoCount)
        assertTrue(photos.isEmpty())
    }

    @Test
    fun addButtonHidesAtThreePhotosAndReturnsOnDelete() {
        // Two photos keep the add button visible; the third hides it.
        upload("1.png"); upload("2.png")
        assertEquals(View.VISIBLE, b.gamingMobileFaqUploadPhoto.visibility)
        upload("3.png")
        assertEquals(View.GONE, b.gamingMobileFaqUploadPhoto.visibility)
        // Deleting any photo brings the button back.
        photo(1).delete.performClick()
        assertEquals(View.VISIBLE, b.gamingMobileFaqUploadPhoto.visibility)
        assertEquals(2, photos.size)
    }

    @Test
    fun failedPhotoRetriesUploadedPreviewsAndDeleteRemovesServerCopy() {
        types()
        // Uploading with the server down leaves photo 0 failed in state 3.
        server.stop()
        assertEquals(0, upload("e.png", 3))
        // A new server for the second photo, and the failed one is retried against it later.
        server = startServer()
        assertEquals(1, upload("f.png"))
        // Tapping the failed photo retries its upload; the wait needs both photos uploaded and
        // both images on the server.
        photo(0).image.performClick()
        waitUntil { photos.all { it.state == 2 } && fragment.uploadedUrls.size == 2 && server.images.size == 2 }
        // Tapping an uploaded photo opens a preview dialog instead.
        photo(0).image.performClick()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
        val kept = fragment.uploadedUrls[1]
        // Deleting photo 0 also deletes its server copy, leaving only the other URL.
        photo(0).delete.performClick()
        // Reads under the server's monitor, since its image map changes on another thread.
        waitUntil { synchronized(server) { server.images.keys == setOf(kept) } }
        assertEquals(listOf(kept), fragment.uploadedUrls)
    }

    @Test
    fun unreadRepliesShowRedDotUntilRead() {
        // The red dot appears once the server's unread replies are known.
        waitUntil { b.gamingFeedbackHistoryRed.visibility == View.VISIBLE }
        val bus = EventBusProvider.bus
        // The dot survives one FaqReplyEvent and is hidden by the next.
        bus.post(FaqReplyEvent())
        assertEquals(View.VISIBLE, b.gamingFeedbackHistoryRed.visibility)
        bus.post(FaqReplyEvent())
        assertEquals(View.GONE, b.gamingFeedbackHistoryRed.visibility)
        val clicked = mutableListOf<View>()
        // Back and history clicks go to these replaceable listeners, in click order.
        fragment.backClickListener = View.OnClickListener { clicked.add(it) }
        fragment.historyClickListener = View.OnClickListener { clicked.add(it) }
        b.gamingMobileFaqBack.performClick()
        b.gamingFeedbackHistory.performClick()
        assertEquals(listOf(b.gamingMobileFaqBack, b.gamingFeedbackHistory), clicked)
    }

    @Test
    fun leavingUnsubmittedDeletesUploadsAndTitleFollowsOrientation() {
        shadowOf(activity.mainLooper).idle()
        assertEquals(dpToPx(40), b.noneUseId1.layoutParams.height)
        // setQualifiers only changes the configuration, so the fragment is told by calling
        // onConfigurationChanged by hand.
        RuntimeEnvironment.setQualifiers("+land")
        fragment.onConfigurationChanged(activity.resources.configuration)
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, fragment.orientation)
        // The landscape title is 32 dp instead of 40, and the loader gets 57 dp of side padding.
        assertEquals(dpToPx(32), b.noneUseId1.layoutParams.height)
        assertEquals(dpToPx(57), b.gamingMobileFaqLoaderLayout.paddingLeft)
        upload("g.png")
        // Removing the fragment before submitting must send an images delete request and empty the
        // server's store.
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()
        waitUntil { synchronized(server) { server.images.isEmpty() && server.log.any { it.startsWith("/api/v2/images/delete") } } }
    }
}
