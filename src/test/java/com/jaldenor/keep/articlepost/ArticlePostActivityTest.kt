/*
 * Runs the article post screen end to end under Robolectric. Each test signs in user 1, opens the
 * screen through open, adds photos through the picker or the camera intent, and posts through the
 * share dialog. Checks read both the screen (photo counter, dialogs, result code) and what the
 * backend stored (timeline entries, uploaded files), so a post the server never received still
 * fails the test.
 */
package com.jaldenor.keep.articlepost

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.AppTest
import com.jaldenor.keep.R
import com.jaldenor.keep.articlepost.interfaces.ArticlePostActivity
import com.jaldenor.keep.home.interfaces.HomeActivity
import com.jaldenor.keep.home.interfaces.TimelineFragment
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
import java.net.URL

/**
 * Native graphics give real JPEG encoding and decoding, which the upload size check depends on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ArticlePostActivityTest : AppTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Permissions are granted before setup, so they already hold when the screen starts.
     * idleUntilAnswered returns only when no RxJava request thread is left, so the screen's first
     * requests are handled before the test touches it.
     */
    private fun open(intent: Intent = ArticlePostActivity.createIntent(app)): ArticlePostActivity {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(ArticlePostActivity::class.java, intent).setup().get()
        idleUntilAnswered()
        return activity
    }

    /**
     * The 100 ms idle gives the screen time to take in the picked photos, as nothing signals when
     * it has.
     */
    private fun pick(activity: Activity, uris: List<Uri>) {
        pick(activity, R.id.imageButtonArticlePhoto, uris)
        idleFor(100)
    }

    /**
     * Reads the newest dialog on each call, so after a dismiss it returns whichever dialog is
     * shown next.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as MaterialDialog

    private fun fill(activity: Activity, title: String, body: String) {
        activity.findViewById<EditText>(R.id.editTextArticleTitle).setText(title)
        activity.findViewById<EditText>(R.id.editTextArticleText).setText(body)
    }

    private fun label(activity: Activity) = activity.findViewById<TextView>(R.id.textViewPhotoPostLimit)

    @Test
    fun postsArticleFromHomeAndRefreshesTimeline() {
        signIn(1)
        PreferenceUtils.setCurrentTabPosition(1)
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val timeline = home.supportFragmentManager.fragments.first { it is TimelineFragment }.requireView()
            .findViewById<RecyclerView>(R.id.recyclerTimeline)
        // Five rows mean the first timeline load is done, so the later refresh can be told apart
        // from it.
        idleUntil { timeline.adapter!!.itemCount == 5 }
        home.findViewById<View>(R.id.fab_home).performClick()
        home.findViewById<View>(R.id.fab_timeline_article).performClick()
        // The screen is opened with the intent Home started for a result, and that intent is used
        // at the end to hand the result back.
        val started = shadowOf(home).nextStartedActivityForResult
        val activity = open(started.intent)

        activity.findViewById<View>(R.id.buttonSelectCategory).performClick()
        idleFor(100)
        // The dialog's second row reads "Travel" and is stored as category_id "2", as checked
        // below.
        dialog().recyclerView.getChildAt(1).performClick()
        assertEquals("Category: Travel", activity.findViewById<TextView>(R.id.buttonSelectCategory).text.toString())

        // Photos arrive three ways: a content URI (small.jpg, 300x200), a file URI (wide.jpg,
        // 2400x1200) and a camera shot (800x600).
        val content = contentUri(jpeg("small.jpg", 300, 200))
        pick(activity, listOf(Uri.fromFile(jpeg("wide.jpg", 2400, 1200)), content))
        activity.findViewById<View>(R.id.imageButtonArticleCamera).performClick()
        val camera = shadowOf(activity).nextStartedActivityForResult
        // The camera button starts a chooser whose EXTRA_INTENT is the capture intent carrying the
        // output URI.
        val output = camera.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The test writes the shot to that URI as a camera app would, then answers RESULT_OK with
        // no data, since a capture returns its picture through the output URI.
        app.contentResolver.openOutputStream(output)!!.use { jpeg("shot.jpg", 800, 600).inputStream().copyTo(it) }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        idleFor(100)
        assertEquals("3 / 20 photos", label(activity).text.toString())
        // Row 1 is small.jpg, so the count goes from 3 to 2 and only wide.jpg and shot.jpg are
        // uploaded.
        activity.findViewById<RecyclerView>(R.id.recyclerViewSelectImages).getChildAt(1)
            .findViewById<View>(R.id.buttonDelete).performClick()
        assertEquals("2 / 20 photos", label(activity).text.toString())

        fill(activity, "Lakes", "Two days by the water")
        activity.findViewById<View>(R.id.imageButtonArticlePost).performClick()
        val sns = dialog().customView!!
        // The share dialog offers one target; tapping its info view selects it, stored as sns
        // ["1"].
        assertEquals(1, sns.findViewById<ViewGroup>(R.id.linearLayoutSnsList).childCount)
        sns.findViewById<View>(R.id.relativeLayoutInfoView).performClick()
        postFromShareDialog(sns)
        idleUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)

        val entry = server.timeline().last()
        assertEquals("Lakes", entry.get("title").asString)
        assertEquals("2", entry.get("category_id").asString)
        assertEquals("[\"1\"]", entry.get("sns").toString())
        // Each upload is fetched from /uploads/ beside the API root and decoded with
        // inJustDecodeBounds, so only its type and size are read.
        val sizes = server.uploads().map {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            URL(server.url().removeSuffix("/api") + "/uploads/" + it.get("uticket").asString).openStream().use { s -> BitmapFactory.decodeStream(s, null, options) }
            "${options.outMimeType} ${options.outWidth}x${options.outHeight}"
        }
        // 2400x1200 arrives as 1920x960, same proportions; the 800x600 shot arrives unchanged. A
        // set is compared, so upload order does not matter.
        assertEquals(setOf("image/jpeg 1920x960", "image/jpeg 800x600"), sizes.toSet())

        // Home gets the post screen's result intent and must then show the new article as its
        // first timeline row.
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(activity).resultIntent)
        idleUntil { timeline.getChildAt(0)?.findViewById<TextView>(R.id.text_view_article_title)?.text?.toString() == "Lakes" }
    }

    @Test
    fun keepsCameraPhotoAfterRecreationAndShareChoiceAfterCancel() {
        // Built through a controller rather than open, so this same activity can be recreated
        // below.
        signIn(1)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val controller = Robolectric.buildActivity(ArticlePostActivity::class.java, ArticlePostActivity.createIntent(app)).setup()
        idleUntilAnswered()
        // contentUri is called only to empty FileProvider's static cache before the camera asks
        // for an output URI; its result is unused.
        val shot = jpeg("shot.jpg", 800, 600).also { contentUri(it) }
        controller.get().findViewById<View>(R.id.imageButtonArticleCamera).performClick()
        val camera = shadowOf(controller.get()).nextStartedActivityForResult
        val output = camera.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        app.contentResolver.openOutputStream(output)!!.use { shot.inputStream().copyTo(it) }
        // The system recreates the screen while the camera app is in front.
        val activity = controller.recreate().get()
        idleUntilAnswered()
        // The result reaches the recreated instance; "1 / 20 photos" shows the pending output URI
        // survived recreation.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null)
        idleFor(100)
        assertEquals("1 / 20 photos", label(activity).text.toString())

        fill(activity, "Lakes", "Two days by the water")
        activity.findViewById<View>(R.id.imageButtonArticlePost).performClick()
        // Selects the target, then cancels; reopening must still show the yellow check, so the
        // choice outlives the cancel.
        dialog().customView!!.findViewById<View>(R.id.relativeLayoutInfoView).performClick()
        dialog().customView!!.findViewById<View>(R.id.imageButtonCancelPost).performClick()
        activity.findViewById<View>(R.id.imageButtonArticlePost).performClick()
        val sns = dialog().customView!!
        assertEquals(View.VISIBLE, sns.findViewById<View>(R.id.imageViewCheckMarkYellow).visibility)
        postFromShareDialog(sns)
        idleUntil { activity.isFinishing }
        assertEquals("[\"1\"]", server.timeline().last().get("sns").toString())
        assertEquals(1, server.uploads().size)
    }

    @Test
    fun checksTitleBodyAndPhotoCount() {
        signIn(1)
        val activity = open()
        // Dismisses after reading, so the next call reads a fresh dialog.
        fun postError(): String {
            activity.findViewById<View>(R.id.imageButtonArticlePost).performClick()
            return dialog().contentView!!.text.toString().also { dialog().dismiss() }
        }
        fill(activity, "", "Some text")
        assertEquals("Please enter a title.", postError())
        // A title of spaces counts as empty, and so does a body of spaces and a line break.
        fill(activity, "  ", "Some text")
        assertEquals("Please enter a title.", postError())
        fill(activity, "Trip", " \n ")
        assertEquals("Please enter some text.", postError())

        fill(activity, "Trip", "Some text")
        // These files are never written; only their count matters. The limit is reported at once,
        // yet all 21 are kept, so the counter reads "21 / 20" in red and posting is refused.
        pick(activity, (1..21).map { Uri.fromFile(File(app.cacheDir, "p$it.jpg")) })
        assertEquals("You can select up to 20 photos.", dialog().contentView!!.text.toString())
        dialog().dismiss()
        assertEquals("21 / 20 photos", label(activity).text.toString())
        assertEquals(Color.RED, label(activity).currentTextColor)
        assertEquals("You can select up to 20 photos.", postError())
        // Exactly 20 is allowed again and turns the counter black.
        activity.findViewById<RecyclerView>(R.id.recyclerViewSelectImages).getChildAt(0)
            .findViewById<View>(R.id.buttonDelete).performClick()
        assertEquals("20 / 20 photos", label(activity).text.toString())
        assertEquals(Color.BLACK, label(activity).currentTextColor)
        assertEquals(7, server.timeline().size)
    }

    @Test
    fun keepsDraftWhenPhotoCannotBeRead() {
        signIn(1)
        // Collects crashes thrown on background threads, so the test fails on them too.
        val crashes = mutableListOf<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
        val activity = open()
        // gone.jpg is never written, so reading it during the post fails.
        pick(activity, listOf(Uri.fromFile(File(app.cacheDir, "gone.jpg"))))
        fill(activity, "Trip", "Some text")
        activity.findViewById<View>(R.id.imageButtonArticlePost).performClick()
        dialog().customView!!.findViewById<View>(R.id.buttonPostWithSnsSharing).performClick()
        // After the mask hides, the network error snackbar must show while the screen stays open
        // and the timeline keeps 7 entries.
        idleUntil { activity.findViewById<View>(R.id.mask).visibility == View.GONE }
        idleUntil { activity.findViewById<TextView>(R.id.snackbar_text)?.text?.toString() == app.getString(R.string.network_error_message) }
        assertFalse(activity.isFinishing)
        assertEquals(7, server.timeline().size)
        // Waits for the remaining request threads before restoring the handler, so their crashes
        // are still collected.
        idleUntilAnswered()
        Thread.setDefaultUncaughtExceptionHandler(handler)
        assertEquals(listOf<Throwable>(), crashes)
    }
}
