package com.jaldenor.keep.utils

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.jaldenor.keep.R
import com.jaldenor.keep.databinding.ActivityPhotoViewerBinding

/**
 * Shows one picture full screen. Started with the String extras "url" (a remote URL or a local URI)
 * and "type" (the file message's MIME type; Glide tells a GIF from a still image by itself).
 */
class PhotoViewerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPhotoViewerBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_photo_viewer)

        // Both callers always set the URL extra.
        val url = intent.getStringExtra("url")!!
        ImageUtils.displayImageFromUrlWithoutPlaceholder(this, url, binding.imageViewPhoto, null)
    }
}
