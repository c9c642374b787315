package com.jaldenor.keep.view

import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.widget.ImageView

/**
 * Shows the added bitmaps tiled into one picture by MultiDrawable, so only the first four are
 * drawn. Each addImage redraws the whole picture.
 */
class MultiImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImageView(context, attrs, defStyleAttr) {

    private val bitmaps = ArrayList<Bitmap>()

    fun addImage(bitmap: Bitmap) {
        bitmaps.add(bitmap)
        setImageDrawable(MultiDrawable(bitmaps))
    }
}
