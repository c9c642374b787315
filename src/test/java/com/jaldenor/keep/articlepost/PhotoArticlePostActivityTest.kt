/*
 * Tests the photo article screen, where each picked photo uploads as soon as it is added and its
 * row shows progress or a failed mask. open signs in user 1, grants permissions and waits for the
 * startup requests. Posting is checked against its rules (text, at least one photo, at most 20,
 * every upload done) and against what the backend stored, including how many files reached it.
 */
package com.jaldenor.keep.articlepost

import android.Manifest
import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.R
import com.jaldenor.keep.articlepost.interfaces.PhotoArticlePostActivity
import com.jaldenor.keep.utils.PreferenceUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotoArticlePostActivityTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun open(): PhotoArticlePostActivity {
        signIn(1)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(PhotoArticlePostActivity::class.java, PhotoArticlePostActivity.createIntent(app)).setup().get()
        idleUntilAnswered()
        return activity
    }

    /**
     * No idle here: the tests wait on each row's upload state instead.
     */
    private fun pick(activity: Activity, uris: List<Uri>) = pick(activity, R.id.imageButtonPhotoArticlePhoto, uris)

    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun post(activity: Activity) = activity.findViewById<View>(R.id.imageButtonPhotoArticlePost).performClick()

    /**
     * Visibility of view id in list row index, or null while that row is not laid out.
     */
    private fun row(activity: Activity, index: Int, id: Int) =
        activity.findViewById<RecyclerView>(R.id.recyclerViewPhotoArticleSelectImages).getChildAt(index)?.findViewById<View>(id)?.visibility

    @Test
    fun uploadsPhotosAtOnceRetriesAndPosts() {
        val activity = open()
        // Holds text rather than image data, so its first upload fails.
        val broken = File(app.cacheDir, "broken.jpg").apply { writeText("not yet an image") }
        pick(activity, listOf(contentUri(jpeg("a.jpg")), Uri.fromFile(broken)))
        assertEquals("2 / 20 photos", activity.findViewById<TextView>(R.id.textViewPhotoPostLimit).text.toString())
        // Waits for both outcomes: row 0 finished uploading and row 1 shows the failed mask.
        idleUntil { row(activity, 0, R.id.progressBarUploading) == View.GONE && row(activity, 1, R.id.upload_failed_mask) == View.VISIBLE }
        assertEquals(1, server.uploads().size)

        activity.findViewById<EditText>(R.id.editTextPhotoArticleText).setText("Lunch by the sea #food")
        post(activity)
        // A failed photo blocks the post even when the text is filled in.
        assertEquals("Some photos failed to upload. Tap a failed photo to retry.", dialog().contentView!!.text.toString())
        dialog().dismiss()

        // Rewrites broken.jpg as a real JPEG, so the retry below succeeds.
        jpeg("broken.jpg")
        activity.findViewById<RecyclerView>(R.id.recyclerViewPhotoArticleSelectImages).getChildAt(1)
            .findViewById<View>(R.id.upload_failed_mask).performClick()
        // Tapping the mask restarts the upload at once; the spinner shows before any idling.
        assertEquals(View.VISIBLE, row(activity, 1, R.id.progressBarUploading))
        idleUntil { row(activity, 1, R.id.progressBarUploading) == View.GONE }
        assertEquals(View.GONE, row(activity, 1, R.id.upload_failed_mask))

        post(activity)
        val sns = dialog().customView!!
        sns.findViewById<View>(R.id.relativeLayoutInfoView).performClick()
        postFromShareDialog(sns)
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val entry = server.timeline().last()
        assertEquals("photo", entry.get("post_type").asString)
        assertEquals("Lunch by the sea #food", entry.get("content").asString)
        assertEquals("[\"1\"]", entry.get("sns").toString())
        // The retry added the second upload; nothing was sent twice.
        assertEquals(2, server.uploads().size)
    }

    @Test
    fun failedPostKeepsDraftAndShareChoice() {
        val activity = open()
        pick(activity, listOf(Uri.fromFile(jpeg("a.jpg"))))
        idleUntil { row(activity, 0, R.id.progressBarUploading) == View.GONE }
        activity.findViewById<EditText>(R.id.editTextPhotoArticleText).setText("Lunch")
        post(activity)
        // Selects the share target, then cancels the dialog.
        dialog().customView!!.findViewById<View>(R.id.relativeLayoutInfoView).performClick()
        dialog().customView!!.findViewById<View>(R.id.imageButtonCancelPost).performClick()

        // The post fails: the server refuses the token.
        val token = PreferenceUtils.getToken()
        // Swapping the token makes the server refuse the post.
        PreferenceUtils.setToken("expired")
        post(activity)
        // The share choice is still selected after the cancel.
        assertEquals(View.VISIBLE, dialog().customView!!.findViewById<View>(R.id.imageViewCheckMarkYellow).visibility)
        postFromShareDialog(dialog().customView!!)
        idleUntilAnswered()
        // The refused post leaves the screen open with its text.
        assertFalse(activity.isFinishing)
        assertEquals("Lunch", activity.findViewById<EditText>(R.id.editTextPhotoArticleText).text.toString())

        PreferenceUtils.setToken(token)
        // Posts without reselecting the target; the stored sns ["1"] shows the choice survived the
        // failed post too.
        post(activity)
        postFromShareDialog(dialog().customView!!)
        idleUntil { activity.isFinishing }
        assertEquals("[\"1\"]", server.timeline().last().get("sns").toString())
    }

    @Test
    fun checksTextPhotoCountAndWaitsForUploads() {
        val activity = open()
        val text = activity.findViewById<EditText>(R.id.editTextPhotoArticleText)
        fun postError(): String {
            post(activity)
            return dialog().contentView!!.text.toString().also { dialog().dismiss() }
        }
        // Text is checked first, before any photo is picked.
        assertEquals("Please enter some text.", postError())
        text.setText("Hello")
        assertEquals("Please select at least one photo.", postError())
        pick(activity, (1..21).map { Uri.fromFile(File(app.cacheDir, "p$it.jpg")) })
        assertEquals("You can select up to 20 photos.", dialog().contentView!!.text.toString())
        dialog().dismiss()
        assertEquals(Color.RED, activity.findViewById<TextView>(R.id.textViewPhotoPostLimit).currentTextColor)
        assertEquals("You can select up to 20 photos.", postError())

        // Post while the upload runs: the mask waits for it, then the blank text is reported.
        val second = open()
        pick(second, listOf(Uri.fromFile(jpeg("b.jpg"))))
        second.findViewById<EditText>(R.id.editTextPhotoArticleText).setText("  ")
        // The text is blank, yet the mask shows while b.jpg uploads, and the text error comes only
        // after it ends.
        post(second)
        val mask = second.findViewById<View>(R.id.mask)
        assertEquals(View.VISIBLE, mask.visibility)
        idleUntil { mask.visibility == View.GONE }
        assertEquals("Please enter some text.", dialog().contentView!!.text.toString())
        // The 7 seed entries are unchanged, so no refused post reached the server.
        assertEquals(7, server.timeline().size)
    }
}
