/*
 * Tests the media picking screens against device media placed in Robolectric's MediaStore before
 * each test. add inserts a MediaStore row, reads back through path the "_data" file path the
 * resolver gave it, and writes the file there, so screens that query MediaStore and then open
 * files find both. The tests cover the album list with and without the storage permission, one
 * album's grid, and the whole pick path from a chat screen's attach panel through the album and
 * grid screens back to the chat. That last test hands each screen's result back by hand, then
 * checks the crop request and the pushes a Stranger receives.
 */
package kr.pelvara.common.photo

import android.app.Activity
import android.content.Intent
import android.content.ContentValues
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.pelvara.common.ChattingActivity
import kr.pelvara.common.R
import kr.pelvara.common.TestServer
import kr.pelvara.common.server.ChatServer
import kr.pelvara.common.server.Stranger
import kr.pelvara.common.deliverToApp
import kr.pelvara.common.itemViews
import kr.pelvara.common.openAttachPanel
import kr.pelvara.common.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.File
import java.io.RandomAccessFile
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class MediaPickTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * A 4×3 black picture encoded by ImageIO in the given format, so each file is a real PNG or
     * GIF.
     */
    private fun image(format: String) = java.io.ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), format, it)
    }.toByteArray()

    /**
     * Looks up a file's "_data" path by display name; when no row matches, getString fails because
     * the cursor is not on a row.
     */
    private fun path(name: String) = app.contentResolver.query(MediaStore.Files.getContentUri("external"), arrayOf("_data"),
        "_display_name = ?", arrayOf(name), null)!!.use { it.moveToNext(); File(it.getString(0)) }

    /**
     * The device's media, given through MediaStore: two images in the album Pictures, and in Movies
     * a 125 s video and a 40 s one over 30 MB.
     */
    @Before
    fun deviceMedia() {
        // date_added fixes order: the grid expects a2.gif (30), a1.png (20), clip.mp4 (10),
        // big.mp4 (5), newest first. duration is null for images.
        fun add(uri: android.net.Uri, name: String, album: String, mime: String, added: Int, duration: Int?, content: (File) -> Unit) {
            app.contentResolver.insert(uri, ContentValues().apply {
                put("_display_name", name)
                put("relative_path", "$album/")
                put("bucket_id", album)
                put("mime_type", mime)
                put("date_added", added)
                put("duration", duration)
            })
            // The parent directories are made here because inserting the row only records the
            // path.
            content(path(name).apply { parentFile!!.mkdirs() })
        }
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "big.mp4", "Movies", "video/mp4", 5, 40_000) {
            // Sets the length to 31 × 1024 × 1024 = 32,505,856 bytes without writing content,
            // enough to pass the size limit.
            RandomAccessFile(it, "rw").use { file -> file.setLength(31L * 1024 * 1024) }
        }
        add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "clip.mp4", "Movies", "video/mp4", 10, 125_000) {
            it.writeBytes(byteArrayOf(1, 2, 3))
            // Metadata and a frame are registered with the shadow retriever under this file's
            // path, so reading the video gives width 4, height 3 and a 4×3 frame.
            val source = DataSource.toDataSource(it.path)
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "4")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "3")
            ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888))
        }
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a1.png", "Pictures", "image/png", 20, null) { it.writeBytes(image("png")) }
        add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "a2.gif", "Pictures", "image/gif", 30, null) { it.writeBytes(image("gif")) }
    }

    /**
     * For each row, the text of each given view, or "-" when it is not VISIBLE. With no ids it
     * still lays the list out, which creates the row views.
     */
    private fun rows(list: RecyclerView, vararg ids: Int) = list.itemViews().map { view ->
        ids.map { id -> view.findViewById<TextView>(id).let { if (it.visibility == View.VISIBLE) it.text.toString() else "-" } }
    }

    @Test
    fun albumsListEverythingFirstThenEachAlbumOnceStorageIsAllowed() {
        // The trampoline runs io work at once, so the denied screen has settled after one idle;
        // reset then gives the later screen real threads, awaited by waitUntil.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        val denied = Robolectric.buildActivity(MediaPickActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        RxJavaPlugins.reset()
        // Without the storage permission no album adapter is set.
        assertNull(denied.findViewById<RecyclerView>(R.id.listViewAlbum).adapter)
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
        val activity = Robolectric.buildActivity(MediaPickActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.listViewAlbum)
        waitUntil { list.adapter != null }
        // "View all" counts all four files; each album then lists its own two.
        assertEquals(listOf(listOf("View all", "4"), listOf("Pictures", "2"), listOf("Movies", "2")),
            rows(list, R.id.textViewAlbumName, R.id.textViewAlbumPhotoCount))
    }

    @Test
    fun albumMediaShowInAGridWithVideoLengthAndGifMark() {
        val intent = Intent(app, MediaListActivity::class.java).putExtra("key.album.id", "ALL").putExtra("key.album.name", "View all")
        val activity = Robolectric.buildActivity(MediaListActivity::class.java, intent).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.gridViewPhoto)
        waitUntil { grid.adapter != null }
        assertEquals(3, (grid.layoutManager as GridLayoutManager).spanCount)
        // 125,000 ms shows as 02:05 and 40,000 ms as 00:40; only the GIF carries the mark.
        assertEquals(listOf(listOf("-", "GIF"), listOf("-", "-"), listOf("Video [02:05]", "-"), listOf("Video [00:40]", "-")),
            rows(grid, R.id.textViewVideoDescription, R.id.textViewGifMark))
        // Position 3 is big.mp4: short enough, but over the size limit, so a toast shows and the
        // grid stays open.
        grid.findViewHolderForAdapterPosition(3)!!.itemView.performClick()
        assertEquals(app.getString(R.string.video_size_limit), ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun pickedMediaIsSentToTheStranger() {
        // A fresh server answers this test's requests; the stranger is a second client of the same
        // local server.
        val server = ChatServer().also { TestServer.dispatcher = it }
        val stranger = Stranger(TestServer.server.url("/"), "stranger")
        val chat = Robolectric.buildActivity(ChattingActivity::class.java).setup().get()
        // The rechat button puts the app in the server's waiting slot; match then pairs the
        // stranger with it, and the delivered pushes connect the chat screen.
        chat.findViewById<View>(R.id.buttonReChatting).performClick()
        waitUntil { server.waiting != null }
        stranger.match()
        stranger.pushes()
        server.deliverToApp(chat)
        // Granted before the panel opens, so the album screen can list media.
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE")
        chat.openAttachPanel()

        chat.findViewById<View>(R.id.layoutTakePhotoAlbum).performClick()
        val pick = shadowOf(chat).nextStartedActivityForResult
        val picker = Robolectric.buildActivity(MediaPickActivity::class.java, pick.intent).setup().get()
        val albums = picker.findViewById<RecyclerView>(R.id.listViewAlbum)
        waitUntil { albums.adapter != null }
        // Only lays the albums out, so a view holder exists at position 1.
        rows(albums)
        // Position 1 is Pictures, after "View all".
        albums.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val open = shadowOf(picker).nextStartedActivityForResult
        val media = Robolectric.buildActivity(MediaListActivity::class.java, open.intent).setup().get()
        val grid = media.findViewById<RecyclerView>(R.id.gridViewPhoto)
        waitUntil { grid.adapter != null }
        rows(grid)
        // In Pictures, newest first, position 1 is a1.png, which the crop check below expects.
        grid.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        // Results are handed back by hand, grid to picker and picker to chat, as the system would.
        shadowOf(picker).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(media).resultIntent)
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).resultIntent)
        shadowOf(Looper.getMainLooper()).idle()
        // A picked PNG is expected to go to a crop screen opened on its file path.
        val crop = shadowOf(chat).nextStartedActivityForResult
        assertEquals(path("a1.png").path, crop.intent.data!!.path)

        // The GIF and the video skip the picker screens: each result is handed straight to the
        // chat's pick request and should end up sent to the stranger.
        for ((path, mime, type) in listOf(Triple("a2.gif", "image/gif", MediaEntity.MediaType.IMAGE), Triple("clip.mp4", "video/mp4", MediaEntity.MediaType.VIDEO))) {
            val picked = MediaEntity(path = path(path).path, mimeType = mime, mediaType = type)
            val result = Intent().putExtra(MediaPickActivity.selectedMediaKey, picked as java.io.Serializable)
            chat.findViewById<View>(R.id.layoutTakePhotoAlbum).performClick()
            shadowOf(chat).receiveResult(shadowOf(chat).nextStartedActivityForResult.intent, Activity.RESULT_OK, result)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // pushes is called on each poll to collect the stranger's new pushes into received.
        waitUntil { stranger.pushes(); stranger.received.map { it.type }.containsAll(listOf("IMAGE_MESSAGE", "VIDEO_MESSAGE")) }
    }
}
