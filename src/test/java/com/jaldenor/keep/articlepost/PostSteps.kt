package com.jaldenor.keep.articlepost

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.core.content.FileProvider
import com.jaldenor.keep.R
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** A real JPEG file of that size in the app's cache directory. */
internal fun jpeg(name: String, width: Int = 64, height: Int = 48): File {
    val file = File(RuntimeEnvironment.getApplication().cacheDir, name)
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.BLUE)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    return file
}

/**
 * The app's content URI of a file in its cache directory. FileProvider caches the directories it
 * read in a static map, and each Robolectric test has its own, so the map is emptied first.
 */
internal fun contentUri(file: File): Uri {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), "com.jaldenor.keep.fileprovider", file)
}

/** Taps the picker button [button] and answers with [uris] as a multiple pick does. */
internal fun pick(activity: Activity, button: Int, uris: List<Uri>) {
    activity.findViewById<View>(button).performClick()
    val request = shadowOf(activity).nextStartedActivityForResult
    val clip = ClipData.newRawUri("", uris[0])
    uris.drop(1).forEach { clip.addItem(ClipData.Item(it)) }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
}

/** Taps the share dialog's post button, once each button that the dialog shows has room and does something. */
internal fun postFromShareDialog(dialog: View) {
    shadowOf(Looper.getMainLooper()).idle()
    val post = dialog.findViewById<View>(R.id.buttonPostWithSnsSharing)
    val row = post.parent as ViewGroup
    for (button in (0 until row.childCount).map { row.getChildAt(it) }) {
        assertTrue(button.width > 0 && button.hasOnClickListeners())
    }
    post.performClick()
}
