/*
 * Draws up to four bitmaps as one tiled image that fills the drawable's bounds. Each time the
 * bounds change, the layout is rebuilt: every source bitmap is center-cropped to its tile's size
 * and stored with the tile's rectangle. draw then only blits these prepared bitmaps at their tile
 * origins. Alpha and color filter apply through one shared Paint.
 */
package com.jaldenor.keep.view

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.media.ThumbnailUtils

/**
 * The list is read only when bounds change; changes to it show up after the next bounds change.
 */
class MultiDrawable(private val bitmaps: ArrayList<Bitmap>) : Drawable() {

    /**
     * A cropped bitmap paired with the tile rectangle it fills; only the rectangle's left and top
     * are used when drawing.
     */
    private data class ImageItem(
        val bitmap: Bitmap,
        val position: Rect
    )

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Empty until the first bounds change, so a drawable that never receives bounds draws nothing.
     */
    private val imageItems = ArrayList<ImageItem>()

    override fun draw(canvas: Canvas) {
        canvas ?: return
        imageItems.forEach {
            canvas.drawBitmap(
                it.bitmap,
                it.position.left.toFloat(),
                it.position.top.toFloat(),
                paint
            )
        }
    }

    /**
     * The layout depends on bounds size, so it is recomputed here rather than in draw.
     */
    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        initImageItems()
    }

    /**
     * With bounds of 200x100, the half sizes are 100x50. With three bitmaps, the first fills the
     * left 100x100 column and the other two stack as 100x50 tiles on the right. An empty list adds
     * no tiles, and bitmaps beyond the fourth are ignored.
     */
    private fun initImageItems() {
        imageItems.clear()

        val width = bounds.width() / 2
        val height = bounds.height() / 2

        // A single bitmap is cropped to the full bounds.
        if (bitmaps.size == 1) {
            val bitmap = scaleCenterCrop(bitmaps[0], bounds.width(), bounds.height())

            imageItems.add(
                ImageItem(
                    bitmap,
                    Rect(0, 0, bounds.width(), bounds.height())
                )
            )
        } else if (bitmaps.size == 2) {
            // With two bitmaps, the halves are side by side, each at full height.
            val left = scaleCenterCrop(bitmaps[0], width, bounds.height())
            val right = scaleCenterCrop(bitmaps[1], width, bounds.height())
            imageItems.add(ImageItem(left, Rect(0, 0, width, bounds.height())))
            imageItems.add(ImageItem(right, Rect(width, 0, bounds.width(), bounds.height())))
        } else if (bitmaps.size == 3) {
            val left = scaleCenterCrop(bitmaps[0], width, bounds.height())
            val topRight = scaleCenterCrop(bitmaps[1], width, height)
            val bottomRight = scaleCenterCrop(bitmaps[2], width, height)
            imageItems.add(ImageItem(left, Rect(0, 0, width, bounds.height())))
            imageItems.add(ImageItem(topRight, Rect(width, 0, bounds.width(), height)))
            imageItems.add(
                ImageItem(
                    bottomRight,
                    Rect(width, height, bounds.width(), bounds.height())
                )
            )
        } else if (bitmaps.size >= 4) {
            // Tiles fill column by column: index 1 goes below index 0 on the left, and indices 2
            // and 3 make the right column.
            val topLeft = scaleCenterCrop(bitmaps[0], width, height)
            val bottomLeft = scaleCenterCrop(bitmaps[1], width, height)
            val topRight = scaleCenterCrop(bitmaps[2], width, height)
            val bottomRight = scaleCenterCrop(bitmaps[3], width, height)
            imageItems.add(ImageItem(topLeft, Rect(0, 0, width, height)))
            imageItems.add(ImageItem(bottomLeft, Rect(0, height, width, bounds.height())))
            imageItems.add(ImageItem(topRight, Rect(width, 0, bounds.width(), height)))
            imageItems.add(
                ImageItem(
                    bottomRight,
                    Rect(width, height, bounds.width(), bounds.height())
                )
            )
        }
    }

    /**
     * extractThumbnail scales the source to cover the target size and crops the overflow evenly,
     * so each result matches its tile's dimensions.
     */
    private fun scaleCenterCrop(source: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
        return ThumbnailUtils.extractThumbnail(source, newWidth, newHeight)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Suppress("DEPRECATION")
    override fun getOpacity(): Int {
        // Reported as translucent because the paint alpha and the bitmaps' own pixels may not be
        // opaque.
        return PixelFormat.TRANSLUCENT
    }
}
