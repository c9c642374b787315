/*
 * Backs a RecyclerView of images picked for an article post. Callers add and remove items through
 * insertImageItem and deleteImageItem; each reports to the listener and then refreshes every row.
 * Each row shows its image with rounded corners and a delete button that calls deleteImageItem.
 * Only the final item displays the trailing space.
 */
package com.jaldenor.keep.articlepost.interfaces

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.jaldenor.keep.R
import com.jaldenor.keep.articlepost.model.ArticlePostImageListItem
import com.jaldenor.keep.utils.ImageUtils

/**
 * The context is handed to ImageUtils when rows load their images. The listener hears of every
 * insert and delete, including deletes made from a row's own button.
 */
class ArticlePostImageListAdapter(private val context: Context,
                                  private val listener: OnItemListChangeListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var imageListItem: MutableList<ArticlePostImageListItem> = mutableListOf()

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as SelectedImageHolder).bind(imageListItem[position])
    }

    override fun getItemCount(): Int = imageListItem.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_article_image, parent, false)
        return SelectedImageHolder(itemView)
    }

    fun insertImageItem(imageItem: ArticlePostImageListItem) {
        imageListItem.add(imageItem)
        listener.onChanged()
        // A full refresh rather than notifyItemInserted, so the row that was last before the
        // insert is rebound and hides its trailing space.
        notifyDataSetChanged()
    }

    fun deleteImageItem(imageItem: ArticlePostImageListItem) {
        // remove drops only the first item equal to imageItem; when none matches, the list is
        // unchanged but the listener and refresh still run.
        imageListItem.remove(imageItem)
        listener.onChanged()
        notifyDataSetChanged()
    }

    /**
     * Returns the adapter's own list typed as read-only, not a copy, so later inserts and deletes
     * show through to whoever holds it.
     */
    fun getImageItems(): List<ArticlePostImageListItem> = imageListItem

    interface OnItemListChangeListener {
        fun onChanged()
    }

    inner class SelectedImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        internal var selectedImageView = itemView.findViewById<ImageView>(R.id.imageViewSelectPhoto)
        internal var deleteButton = itemView.findViewById<ImageButton>(R.id.buttonDelete)
        internal var spaceLayout = itemView.findViewById<View>(R.id.spaceLayout)

        internal fun bind(imageItem: ArticlePostImageListItem) {
            ImageUtils.displayRoundedCornersImage(
                context,
                imageItem.localUri,
                selectedImageView
            )
            // Only the last item shows the trailing space
            spaceLayout.visibility = if (imageItem == imageListItem.lastOrNull()) View.VISIBLE else View.GONE

            // The lambda captures the bound item rather than its position, so a tap still deletes
            // the right item after rows have shifted.
            deleteButton.setOnClickListener {
                deleteImageItem(imageItem)
            }
        }
    }
}
