package com.jaldenor.keep.groupchannel.interfaces

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.MediaController
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.jaldenor.keep.R
import com.jaldenor.keep.databinding.ActivityMediaPlayerBinding

/**
 * Plays a video from a remote URL or a local URI. As a preview before sending it also shows the
 * send button, which returns the URI to the caller in the "path" extra.
 */
class MediaPlayerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMediaPlayerBinding

    companion object {
        private const val EXTRA_VIDEO_URI = "EXTRA_VIDEO_URI"
        private const val EXTRA_IS_PREVIEW = "EXTRA_IS_PREVIEW"

        fun createPreviewIntent(context: Context, uri: String): Intent =
            createPlayerIntent(context, uri).putExtra(EXTRA_IS_PREVIEW, true)

        fun createPlayerIntent(context: Context, url: String): Intent =
            Intent(context, MediaPlayerActivity::class.java).putExtra(EXTRA_VIDEO_URI, url)

        /**
         * A local video plays as a remote one does.
         */
        fun createLocalVideoIntent(context: Context, uri: String): Intent = createPlayerIntent(context, uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_media_player)

        // Every factory sets the URI extra.
        val videoUri = intent.getStringExtra(EXTRA_VIDEO_URI)!!

        if (intent.getBooleanExtra(EXTRA_IS_PREVIEW, false)) {
            binding.buttonMediaSend.visibility = View.VISIBLE
            binding.buttonMediaSend.setOnClickListener {
                val intent = Intent()
                // The caller reads the chosen video from the "path" extra of the result.
                intent.putExtra("path", videoUri)
                setResult(RESULT_OK, intent)
                finish()
            }
        }

        binding.videoView.setMediaController(MediaController(this))
        binding.videoView.setVideoURI(Uri.parse(videoUri))
        binding.videoView.setOnPreparedListener { binding.videoView.start() }
    }
}
