/*
 * Backs a RecyclerView of photos for a photo article and tracks each photo's upload state
 * alongside its image. Items enter through insertImageItem or insertImageItems and leave through
 * deleteImageItem; each tells the listener before a full refresh. updateImageItem rebinds single
 * rows after an item's uploadStatus changes. Binding maps uploadStatus to a spinner or a failure
 * mask, and tapping the mask marks the item UPLOADING and passes it to the listener's onReUpload.
 * The closing query methods read the whole list to collect each item's ticket value and to check
 * whether uploads have all succeeded or all ended.
 */
package com.jaldenor.keep.articlepost.interfaces

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar

import androidx.recyclerview.widget.RecyclerView

import com.jaldenor.keep.R
import com.jaldenor.keep.articlepost.model.PhotoArticlePostImageListItem
import com.jaldenor.keep.articlepost.model.UploadStatus
import com.jaldenor.keep.utils.ImageUtils

class PhotoArticlePostImageListAdapter(private val context: Context,
                                       internal val listener: OnItemListChangeListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var imageListItem: MutableList<PhotoArticlePostImageListItem> = mutableListOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_photo_article_image, parent, false)
        return SelectedImageHolder(itemView)
    }

    override fun getItemCount(): Int = imageListItem.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SelectedImageHolder).bind(imageListItem[position], position)
    }

    /**
     * Appends the batch in its given order after existing items; the listener fires once for the
     * whole batch.
     */
    fun insertImageItems(imageItems: ArrayList<PhotoArticlePostImageListItem>) {
        imageListItem.addAll(imageItems)
        listener.onChanged()
        notifyDataSetChanged()
    }

    fun insertImageItem(imageItem: PhotoArticlePostImageListItem) {
        imageListItem.add(imageItem)
        listener.onChanged()
        // A full refresh, as in insertImageItems, so the previous last item loses its trailing space.
        notifyDataSetChanged()
    }

    /**
     * Finds rows by comparing localFile paths rather than item equality and refreshes each match;
     * with no match nothing is redrawn.
     */
    fun updateImageItem(imageItem: PhotoArticlePostImageListItem) {
        for (i in 0 until imageListItem.size) {
            // An item whose localFile is null has a null path, so all such items match one another
            // here.
            if (imageListItem[i].localFile?.path == imageItem.localFile?.path) {
                notifyItemChanged(i)
            }
        }
    }

    fun deleteImageItem(imageItem: PhotoArticlePostImageListItem) {
        imageListItem.remove(imageItem)
        listener.onChanged()
        notifyDataSetChanged()
    }

    interface OnItemListChangeListener {
        fun onChanged()
        fun onReUpload(imageItem: PhotoArticlePostImageListItem)
    }

    inner class SelectedImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var selectedImageView = itemView.findViewById<ImageView>(R.id.imageViewPhotoArticleSelectPhoto)
        internal var deleteButton = itemView.findViewById<ImageButton>(R.id.buttonDeletePhotoArticle)
        internal var spaceLayout = itemView.findViewById<View>(R.id.spaceLayout)
        internal var uploadPhotoProgressBar = itemView.findViewById<ProgressBar>(R.id.progressBarUploading)
        internal var uploadFailedMask = itemView.findViewById<View>(R.id.upload_failed_mask)

        internal fun bind(imageItem: PhotoArticlePostImageListItem, index: Int) {
            // Rows without a local file use the URL loader instead of the rounded-corner one.
            if (imageItem.localFile != null) {
                ImageUtils.displayRoundedCornersImage(context, imageItem.localFile?.toURI().toString(), selectedImageView)
            } else {
                ImageUtils.displayImageFromUrl(context, "", selectedImageView, null)
            }

            // Only the last item shows the trailing space
            spaceLayout.visibility = if (imageItem == imageListItem.lastOrNull()) View.VISIBLE else View.GONE

            deleteButton.setOnClickListener {
                deleteImageItem(imageItem)
            }

            // WAITING and UPLOADING both show the spinner, SUCCESS hides both overlays, and FAILED
            // shows the mask.
            when(imageItem.uploadStatus) {
                UploadStatus.WAITING -> {
                    uploadPhotoProgressBar.visibility = View.VISIBLE
                    uploadFailedMask.visibility = View.GONE
                }
                UploadStatus.UPLOADING -> {
                    uploadPhotoProgressBar.visibility = View.VISIBLE
                    uploadFailedMask.visibility = View.GONE
                }
                UploadStatus.SUCCESS -> {
                    uploadPhotoProgressBar.visibility = View.GONE
                    uploadFailedMask.visibility = View.GONE
                }
                UploadStatus.FAILED -> {
                    // Re-enables the mask, which the retry click below turns off.
                    uploadFailedMask.isClickable = true
                    uploadPhotoProgressBar.visibility = View.GONE
                    uploadFailedMask.visibility = View.VISIBLE
                }
                else -> {
                    /* no ops */
                }
            }
            // Tapping the failure mask retries the upload
            uploadFailedMask.setOnClickListener {
                // The spinner appears at once and the mask stops taking taps, so a second tap
                // cannot start another retry. The status is set to UPLOADING before
                // updateImageItem, so the rebind takes the UPLOADING branch and hides the mask;
                // the listener is told last.
                uploadPhotoProgressBar.visibility = View.VISIBLE
                uploadFailedMask.isClickable = false
                imageItem.uploadStatus = UploadStatus.UPLOADING
                updateImageItem(imageItem)
                listener.onReUpload(imageItem)
            }
        }
    }

    /**
     * Yields one entry per item in list order, so its size and order match the rows.
     */
    fun getTickets(): List<String> {
        return imageListItem.map { it.ticket }
    }

    /**
     * Also true on an empty list, for example before any photo is added, because all holds
     * vacuously.
     */
    fun isSucceededUpload(): Boolean = imageListItem.all { it.uploadStatus == UploadStatus.SUCCESS }

    /**
     * True once no item is WAITING or UPLOADING, even if some failed. For example, [SUCCESS,
     * FAILED] gives true here but false from isSucceededUpload; an empty list gives true.
     */
    fun isUploadFinished(): Boolean =
        imageListItem.all { it.uploadStatus == UploadStatus.SUCCESS || it.uploadStatus == UploadStatus.FAILED }
}
