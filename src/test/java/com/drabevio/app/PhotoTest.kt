package com.drabevio.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.core.content.FileProvider
import com.drabevio.app.data.Outcome
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PhotoTest : AppTestBase() {
    /** A 40x20 JPEG whose EXIF orientation says "rotate 90°", written to the cache as the album's pick. */
    private fun albumJpeg(): Uri {
        val out = ByteArrayOutputStream()
        ImageIO.write(BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", out)
        val jpeg = out.toByteArray()
        // APP1 "Exif": big-endian TIFF, one IFD entry: Orientation (0x0112), SHORT, 1, value 6
        val tiff = byteArrayOf(0x4D, 0x4D, 0, 0x2A, 0, 0, 0, 8, 0, 1, 0x01, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0)
        val body = "Exif".toByteArray() + byteArrayOf(0, 0) + tiff
        val len = body.size + 2
        val app1 = byteArrayOf(0xFF.toByte(), 0xE1.toByte(), (len shr 8).toByte(), len.toByte()) + body
        val file = File(app.cacheDir, "album.jpg")
        file.writeBytes(jpeg.copyOfRange(0, 2) + app1 + jpeg.copyOfRange(2, jpeg.size))
        return Uri.fromFile(file)
    }

    private fun inViewer(text: String) =
        compose.onAllNodes((hasText(text) or hasContentDescription(text)) and hasAnyAncestor(isDialog()), true)

    private fun photos(id: Int) = runBlocking { (repo.photoList("party", id) as Outcome.Ok).value }

    /** Seeds a party member and opens its detail's photo section; returns the record's id. */
    private fun openDetail(): Int {
        launch()
        val id = runBlocking {
            (repo.save("party", mapOf("id" to 0, "name" to "李四", "id_card" to "110101199003074514", "party_type" to "正式党员")) as Outcome.Ok).value
        }
        click("党员名册")
        click("李四")
        node("党员信息")
        scrollTo("暂无留档照片")
        return id
    }

    /** Picks these files in the album: the app's GetMultipleContents request gets them as its result. */
    private fun pickInAlbum(vararg files: Uri) {
        click("添加照片")
        click("从相册选图（可多选）")
        val activity = resumed()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
        val clip = ClipData.newRawUri("", files[0]).apply { files.drop(1).forEach { addItem(ClipData.Item(it)) } }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }

    @Test
    fun albumPhotoUploadsShowsInViewerRotatesAndIsDeleted() {
        val id = openDetail()
        pickInAlbum(albumJpeg())

        // the stand-in got the photo, turned upright by its EXIF orientation, and the grid shows it
        node("党员材料")
        val bytes = runBlocking { (repo.photoBytes(photos(id).single().id) as Outcome.Ok).value }
        val img = ImageIO.read(ByteArrayInputStream(bytes))
        assertEquals(20 to 40, img.width to img.height)

        // the viewer opens it; zoomed in by a double tap, the photo follows the finger
        scrollTo("党员材料")
        click("党员材料")
        node("1 / 1")
        compose.waitUntil(10_000) { inViewer("党员材料").fetchSemanticsNodes().isNotEmpty() }
        val photo = inViewer("党员材料").onLast()
        fun drag(by: Offset): Offset {
            val from = photo.fetchSemanticsNode().positionInRoot
            photo.performTouchInput { swipe(center, center + by, 300) }
            compose.waitForIdle()
            return photo.fetchSemanticsNode().positionInRoot - from
        }
        val before = photo.fetchSemanticsNode().boundsInRoot
        photo.performTouchInput { doubleClick() }
        compose.waitForIdle()
        drag(Offset(-60f, 0f)).let { assertTrue("$it", (it - Offset(-60f, 0f)).getDistance() < 1f) }

        // rotating turns the upright photo on its side; zoomed in again, it no longer overflows the
        // screen's height, so it can't be dragged down
        inViewer("旋转").onLast().performClick()
        compose.waitForIdle()
        val after = photo.fetchSemanticsNode().boundsInRoot
        assertTrue("$before", before.height > before.width)
        assertTrue("$after", after.width > after.height)
        photo.performTouchInput { doubleClick() }
        compose.waitForIdle()
        drag(Offset(0f, 100f)).let { assertTrue("$it", it.getDistance() < 1f) }

        // delete from the viewer, after confirming
        inViewer("删除").onLast().performClick()
        compose.waitForIdle()
        node("删除这张照片")
        compose.onAllNodes(hasText("删除") and hasClickAction()).onLast().performClick()
        node("暂无留档照片")
        gone("1 / 1")
        assertTrue(photos(id).isEmpty())
    }

    @Test
    fun aPickedFileThatCannotBeReadIsReportedAndTheRestUpload() {
        val id = openDetail()
        pickInAlbum(albumJpeg(), Uri.fromFile(File(app.cacheDir, "gone.jpg")))
        node("党员材料")
        scrollTo("有 1 张已上传，1 张没传上去，请重试")
        assertEquals(1, photos(id).size)
    }

    @Test
    fun aPhotoTakenWhileTheScreenIsRecreatedStillUploads() {
        val id = openDetail()
        // FileProvider keeps the folders it first saw, and each test's app has its own cache folder
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        click("添加照片")
        click("拍照（立即上传到服务器）")
        val request = shadowOf(resumed()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.action)
        val out = request.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(out)!!.use { it.write(File(albumJpeg().path!!).readBytes()) }
        // the phone is turned while the camera app is open: the activity and its screens are made anew
        scenario!!.recreate()
        node("党员信息")
        resumed().activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        node("党员材料")
        assertEquals(1, photos(id).size)
    }
}
