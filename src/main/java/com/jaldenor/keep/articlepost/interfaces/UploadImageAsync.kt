/*
 * Uploads picked images in the background, changing each PhotoArticlePostImageListItem in place
 * and reporting to an OnItemListener. For each item it builds a JPEG file, starts an upload and
 * marks the item UPLOADING. The upload callbacks set SUCCESS or FAILED and reach the listener
 * through publishProgress, which AsyncTask delivers to onProgressUpdate on the main thread.
 */
package com.jaldenor.keep.articlepost.interfaces

import android.content.Context
import android.os.AsyncTask
import com.jaldenor.keep.articlepost.model.PhotoArticlePostImageListItem
import com.jaldenor.keep.articlepost.model.UploadStatus
import com.jaldenor.keep.source.remote.TimelineDataSource
import com.jaldenor.keep.utils.FileUtils

class UploadImageAsync(val context: Context, val listener: OnItemListener) : AsyncTask<ArrayList<PhotoArticlePostImageListItem>, PhotoArticlePostImageListItem, Void>() {

    companion object {
        private const val DEFAULT_MIME_TYPE = "image/jpeg"
    }

    override fun doInBackground(vararg itemList: ArrayList<PhotoArticlePostImageListItem>) : Void? {
        // execute must be given a list: only the first is used, and if none is passed the !!
        // throws a NullPointerException.
        val items = itemList.firstOrNull()!!

        for (item in items) {
            // Cancelling stops new uploads from starting, but uploads that were already subscribed
            // are left as they are.
            if (isCancelled) break

            item.localFile = FileUtils.createPostArticleJpegFile(context, item.localFileUri)

            // This failure goes to the listener straight from the background thread, and the item
            // gets no upload.
            if (item.localFile == null) {
                // The jpeg file could not be created
                item.uploadStatus = UploadStatus.FAILED
                listener.imageUploaded(item)
                continue
            }

            // subscribe registers a success callback and an error callback, and whichever one runs
            // for an item sets that item's final status.
            TimelineDataSource.uploadPhoto(item.localFile!!, DEFAULT_MIME_TYPE)
                    .subscribe(
                            {
                                item.ticket = it.data.value

                                item.uploadStatus = UploadStatus.SUCCESS
                                publishProgress(item)

                                // Notify the listener once the last image has finished
                                if (items.lastOrNull() == item) {
                                    listener.imageUploadFinished()
                                }
                            },
                            {
                                item.uploadStatus = UploadStatus.FAILED
                                publishProgress(item)

                                // Notify the listener once the last image has finished
                                if (items.lastOrNull() == item) {
                                    listener.imageUploadFinished()
                                }
                            })

            // This is set only after the upload has started, so every item that got a file reports
            // UPLOADING once.
            item.uploadStatus = UploadStatus.UPLOADING
            listener.imageUploaded(item)
        }
        return null
    }

    override fun onProgressUpdate(vararg values: PhotoArticlePostImageListItem?) {
        // Only the first value is read, because publishProgress is always called with exactly one
        // item.
        val newItem = values.firstOrNull()!!

        listener.imageUploaded(newItem)
        super.onProgressUpdate(*values)
    }

    interface OnItemListener {
        fun imageUploaded(item: PhotoArticlePostImageListItem)

        fun imageUploadFinished()
    }
}
