/*
 * Previews one image and reports the user's choice back to the activity that launched it.
 * createIntent packs the image location into the intent, and onCreate reads it into imagePath and
 * shows it. Both buttons go through onClick. Send returns RESULT_OK with the path, and cancel
 * returns RESULT_CANCELED.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import com.jaldenor.keep.R
import com.jaldenor.keep.databinding.ActivitySendImagePreviewBinding

class SendImagePreviewActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var binding: ActivitySendImagePreviewBinding
    /**
     * Keeps the location string so onClick can hand back exactly what was received.
     */
    private var imagePath: String = ""

    companion object {
        private const val EXTRA_IMAGE_PREVIEW_URL = "EXTRA_IMAGE_PREVIEW_URL"
        private const val EXTRA_IMAGE_PREVIEW_USERNAME = "EXTRA_IMAGE_PREVIEW_USERNAME"
        fun createIntent(context: Context, imageUrl: String, username: String): Intent{
            val intent = Intent(context, SendImagePreviewActivity::class.java)
            intent.putExtra(EXTRA_IMAGE_PREVIEW_URL, imageUrl)
            intent.putExtra(EXTRA_IMAGE_PREVIEW_USERNAME, username)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_send_image_preview)

        // The extra must be present; createIntent puts it in.
        imagePath = intent.getStringExtra(EXTRA_IMAGE_PREVIEW_URL)!!

        binding.btnImageSend.setOnClickListener(this)
        binding.btnImageSendCancel.setOnClickListener(this)

        // Set image
        binding.imageViewSendPreview.setImageURI(Uri.parse(imagePath))

    }

    override fun onClick(v: View?) {
        // One listener serves both buttons, told apart by view id; any other id closes without
        // setting a result, which leaves the caller with RESULT_CANCELED.
        when(v!!.id) {
            R.id.btn_image_send -> {
                val intent = Intent()
                // The caller reads the image back under the "path" key.
                intent.putExtra("path", imagePath)
                setResult(RESULT_OK, intent)
                finish()
            }
            R.id.btn_image_send_cancel -> {
                setResult(RESULT_CANCELED)
                finish()
            }
            else -> {
                finish()
            }
        }
    }

}
