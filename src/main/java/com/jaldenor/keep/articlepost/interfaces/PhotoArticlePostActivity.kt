/*
 * Runs the compose screen for a photo post, where the user adds gallery images or camera shots and
 * posts them with body text and optionally chosen connected services. Picking or shooting goes
 * through a permission check, then an external activity, then onActivityResult, which adds items
 * to the adapter and starts an UploadImageAsync batch for them. The task calls back through
 * imageUploaded and imageUploadFinished, and the adapter reports list changes through onChanged.
 * The mask view doubles as a pending-post flag: if Post is tapped while uploads are running, the
 * mask stays visible and imageUploadFinished re-runs validation. fetchConfiguration decides
 * whether posting first shows the service selection dialog.
 */
package com.jaldenor.keep.articlepost.interfaces

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.R
import com.jaldenor.keep.articlepost.model.PhotoArticlePostImageListItem
import com.jaldenor.keep.source.remote.ConfigurationDataSource
import com.jaldenor.keep.source.remote.TimelineDataSource
import com.jaldenor.keep.source.remote.entity.Configuration
import com.jaldenor.keep.utils.FileUtils
import com.jaldenor.keep.utils.ImageUtils
import com.jaldenor.keep.utils.MediaSelector

import androidx.databinding.DataBindingUtil
import com.jaldenor.keep.databinding.ActivityPhotoPostArticleBinding

import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Acts as the listener for both the image list adapter (onReUpload, onChanged) and every upload
 * task it starts (imageUploaded, imageUploadFinished).
 */
class PhotoArticlePostActivity : AppCompatActivity(), PhotoArticlePostImageListAdapter.OnItemListChangeListener, UploadImageAsync.OnItemListener {

    private lateinit var binding: ActivityPhotoPostArticleBinding
    private lateinit var adapter: PhotoArticlePostImageListAdapter
    /**
     * Assigned in initView before any image is added, so onDestroy can cancel it even when no
     * batch ever ran; setAndUploadImages replaces it for each batch.
     */
    private lateinit var task: UploadImageAsync
    /**
     * Every batch's task, so that onDestroy cancels them all.
     */
    private val tasks = arrayListOf<UploadImageAsync>()
    /**
     * Created on the main thread, so delayed scrolls posted to it run on the UI thread.
     */
    private val handler = Handler()
    /**
     * Set just before the camera launches and read back in onActivityResult, also after the
     * activity was recreated meanwhile.
     */
    private var takePhotoSavedPath: String? = null
    /**
     * Becomes true once the configuration reports at least one connected service, and then posting
     * goes through the service selection dialog. Until the configuration arrives it stays false,
     * so an early Post tap skips the dialog.
     */
    private var isShowSnsSelectDialog = false
    /**
     * Holds only services whose connected flag is set; the dialog builds one row per entry.
     */
    private var snsListItem: List<Configuration.ConfigurationData.Service> = emptyList()
    /**
     * Services the user ticked; their ids go with the post. They persist between dialog openings,
     * since each new dialog pre-activates rows found here.
     */
    private var selectSnsListItem: ArrayList<Configuration.ConfigurationData.Service> = arrayListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_photo_post_article)
        // Null on a fresh start; restored after recreation so a camera result that arrives later
        // can still find its file.
        takePhotoSavedPath = savedInstanceState?.getString(KEY_TAKE_PHOTO_SAVED_PATH)
        initView()
        fetchConfiguration()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_TAKE_PHOTO_SAVED_PATH, takePhotoSavedPath)
    }

    override fun onDestroy() {
        task.cancel(true)
        tasks.forEach { it.cancel(true) }
        super.onDestroy()
    }

    companion object {
        fun createIntent(context: Context): Intent {
            return Intent(context, PhotoArticlePostActivity::class.java)
        }

        /**
         * The camera and media codes serve as both permission request codes and activity request
         * codes, so onRequestPermissionsResult can repeat the same action once access is granted.
         */
        private const val REQUEST_PERMISSION_SETTING = 1
        private const val INTENT_REQUEST_CHOOSE_MEDIA = 101
        private const val INTENT_REQUEST_CAMERA = 102
        private const val DEFAULT_MIME_TYPE = "image/jpeg"
        /**
         * Pixel limit for the longer side of a camera photo before it is stored.
         */
        private const val MAX_IMAGE_LONG_SIDE = 1920
        /**
         * Relative to cacheDir; deleteImages removes it after a successful post.
         */
        private const val RESIZED_CACHE_DIR = "shared/resize_image"
        /**
         * More than this many images can still be added; the limit is enforced only when posting
         * and by the red counter.
         */
        private const val MAX_IMAGE_SELECT:Int = 20
        private const val KEY_TAKE_PHOTO_SAVED_PATH = "takePhotoSavedPath"
    }

    /**
     * The toolbar's up arrow just closes the screen without posting.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == android.R.id.home)
            finish()
        return super.onOptionsItemSelected(item)
    }

    /**
     * Retries one item as its own single-item batch.
     */
    override fun onReUpload(item: PhotoArticlePostImageListItem) {
        val imageList = arrayListOf(item)
        setAndUploadImages(imageList)
    }

    /**
     * With the limit of 20, a 21st image turns the counter red, and removing one brings it back to
     * black.
     */
    override fun onChanged() {
        binding.recyclerViewPhotoArticleSelectImages.visibility = if (adapter.itemCount > 0) View.VISIBLE else View.GONE
        binding.textViewPhotoPostLimit.text = String.format(getString(R.string.limit_photo_post), adapter.itemCount, MAX_IMAGE_SELECT )
        if(adapter.itemCount > MAX_IMAGE_SELECT){
            binding.textViewPhotoPostLimit.setTextColor(Color.RED)
        }else {
            binding.textViewPhotoPostLimit.setTextColor(Color.BLACK)
        }
    }

    /**
     * The adapter update is pushed onto the UI thread, since this callback is not guaranteed to
     * arrive there.
     */
    override fun imageUploaded(item: PhotoArticlePostImageListItem) {
        runOnUiThread {
            adapter.updateImageItem(item)
        }
    }

    /**
     * The mask is visible only when a post attempt is waiting for uploads, so validation is re-run
     * only in that case.
     */
    override fun imageUploadFinished() {
        if (binding.mask.visibility == View.VISIBLE) {
            binding.mask.visibility = View.GONE
            validatePhotoArticle()
        }
    }

    private fun initView() {
        task = UploadImageAsync(this, this)
        setSupportActionBar(binding.toolbarPhotoArticlePost)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back)
        adapter = PhotoArticlePostImageListAdapter(this, this)
        binding.recyclerViewPhotoArticleSelectImages.layoutManager = LinearLayoutManager(this).apply {
            orientation = LinearLayoutManager.HORIZONTAL
        }
        // Stays hidden until onChanged reports at least one item.
        binding.recyclerViewPhotoArticleSelectImages.visibility = View.GONE
        binding.recyclerViewPhotoArticleSelectImages.adapter = adapter
        binding.imageButtonPhotoArticleCamera.setOnClickListener {
            requestCamera()
        }
        binding.imageButtonPhotoArticlePhoto.setOnClickListener {
            requestMedia()
        }
        binding.imageButtonPhotoArticlePost.setOnClickListener {
            validatePhotoArticle()
        }
        // Shows the starting count, which is zero items against the limit.
        binding.textViewPhotoPostLimit.text = String.format(getString(R.string.limit_photo_post), adapter.itemCount, MAX_IMAGE_SELECT )
    }

    /**
     * Posts only when the text is non-empty and not all whitespace, there are 1 to 20 images, and
     * every upload succeeded. It then either opens the service dialog or shows the mask and posts
     * at once.
     */
    private fun validatePhotoArticle() {
        binding.mask.visibility = View.GONE
        if (validatePhotoPostInfo() && validateBodyTextSpace()) {
            if(isShowSnsSelectDialog){
                showPostArticleDialog()
            }else {
                binding.mask.visibility = View.VISIBLE
                postPhotoArticle()
            }
        } else {
            // The first matching branch gives the reason. For example, "  " with three uploaded
            // images passes the first five checks and reaches the finished-upload branch, which
            // shows the body-text error.
            when {
                (binding.editTextPhotoArticleText.text.isEmpty()) -> showPostValidateErrorDialog()
                (adapter.itemCount > MAX_IMAGE_SELECT) -> showPhotoLimitDialog()
                (adapter.itemCount == 0) -> showPhotoSelectDialog()
                // Showing the mask here records a pending post, so imageUploadFinished will call
                // this method again when uploads end.
                !adapter.isUploadFinished() -> binding.mask.visibility = View.VISIBLE
                !adapter.isSucceededUpload() -> showFailedPostPhotoDialog()
                adapter.isUploadFinished() -> showPostValidateErrorDialog()
                else -> binding.mask.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Returns true as soon as any character is not whitespace, and false for empty or
     * all-whitespace text.
     */
    private fun validateBodyTextSpace(): Boolean {
        var hasNonWhitespace = false
        for (i in binding.editTextPhotoArticleText.text.indices)
            if (!binding.editTextPhotoArticleText.text[i].isWhitespace()) hasNonWhitespace = true
        return hasNonWhitespace
    }

    /**
     * The body-text message is set whenever the text has no non-whitespace character, which covers
     * both empty and whitespace-only input.
     */
    private fun showPostValidateErrorDialog() {
        var errorMessage = ""
        if (validateBodyTextSpace()) {
            if (binding.editTextPhotoArticleText.text.length == 0) {
                errorMessage = getString(R.string.photo_post_validate_article_body)
            }
        }else {
            errorMessage = getString(R.string.photo_post_validate_article_body)
        }

        MaterialDialog.Builder(this)
                .title(R.string.photo_post_validate_title)
                .content(errorMessage)
                .negativeText(android.R.string.ok)
                .show()
    }

    private fun showFailedPostPhotoDialog() {
        MaterialDialog.Builder(this)
                .content(R.string.photo_upload_failed)
                .negativeText(android.R.string.ok)
                .show()
    }

    /**
     * Rows are rebuilt each time the dialog opens, so their checked state always comes from
     * selectSnsListItem. The transparent window background lets the custom layout's own shape
     * show.
     */
    @SuppressLint("InflateParams")
    private fun showPostArticleDialog() {
        val dialog = MaterialDialog.Builder(this)
                .customView(R.layout.dialog_post_article, false)
                .build()
        dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)))
        dialog.show()
        // customView is non-null here because the dialog was built with customView.
        val linearLayoutSnsList = dialog.customView!!.findViewById<LinearLayout>(R.id.linearLayoutSnsList)
        for (sns in snsListItem) {
            val snsView: View = this.layoutInflater.inflate(R.layout.list_item_sns_item, null)
                    ?: return
                val relativeLayoutInfoView: RelativeLayout = snsView.findViewById(R.id.relativeLayoutInfoView)
                val imageViewSnsIcon: ImageView = snsView.findViewById(R.id.imageViewSnsIcon)
                val textViewSnsName: TextView = snsView.findViewById(R.id.textViewSnsName)
                val imageViewCheckMark:ImageView =   snsView.findViewById(R.id.imageViewCheckMarkYellow)
                ImageUtils.displayImageFromUrlWithoutPlaceholder(this, sns.iconUrl, imageViewSnsIcon, null)
            textViewSnsName.text = sns.id
            // A row starts activated only when its service is already selected; otherwise it
            // starts unchecked with a faded icon.
            relativeLayoutInfoView.isActivated = selectSnsListItem.contains(sns)
            imageViewCheckMark.visibility = if (relativeLayoutInfoView.isActivated) View.VISIBLE else View.GONE
            if(relativeLayoutInfoView.isActivated) {
                imageViewSnsIcon.alpha = 1.0f
            }else {
                imageViewSnsIcon.alpha = 0.2f
            }
                // Each tap flips the row and adds or removes its service, so selectSnsListItem
                // always matches the rows that are checked.
                relativeLayoutInfoView.setOnClickListener {
                    relativeLayoutInfoView.isActivated = !relativeLayoutInfoView.isActivated
                    imageViewCheckMark.visibility = if (relativeLayoutInfoView.isActivated) View.VISIBLE else View.GONE
                    if (relativeLayoutInfoView.isActivated) {
                        imageViewSnsIcon.alpha = 1.0f
                        selectSnsListItem.add(sns)
                    }else {
                        imageViewSnsIcon.alpha = 0.2f
                        selectSnsListItem.remove(sns)
                    }
                }
                val params = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                snsView.layoutParams = params
                val layoutParams = LinearLayout.LayoutParams(snsView.layoutParams)
                layoutParams.gravity = Gravity.CENTER_VERTICAL
                // A weight of 1 on every row shares the leftover space equally along the list
                // layout's orientation.
                layoutParams.weight = 1.0f
                // setMargins takes raw pixels, so this spacing does not scale with screen density.
                layoutParams.setMargins(24, 24, 24, 24)
                linearLayoutSnsList.addView(snsView, layoutParams)
            }
        dialog.customView!!.findViewById<Button>(R.id.imageButtonCancelPost).setOnClickListener {
            dialog.dismiss()
        }

        // postPhotoArticle shows the mask itself, so dismissing first is enough here.
        dialog.customView!!.findViewById<Button>(R.id.buttonPostWithSnsSharing).setOnClickListener {
            dialog.dismiss()
            postPhotoArticle()
        }
    }

    /**
     * On error the stack trace is only printed, which leaves the flag false, so posts go out
     * without a service dialog.
     */
    @SuppressLint("CheckResult")
    private fun fetchConfiguration() {
        ConfigurationDataSource.list().subscribe { result, err ->
            if (err != null) {
                err.printStackTrace()
            } else {
                // After this filter every remaining entry is connected, so the loop below sets the
                // flag exactly when the list is non-empty. For example, two services with one
                // connected gives a one-item list and the flag becomes true.
                snsListItem = result.data.connectedServices.filter{ it.connected }
                val connectedFlags: List<Boolean> = snsListItem.map { sns -> sns.connected }

                for (isConnected in connectedFlags) {
                    if (isConnected) {
                        isShowSnsSelectDialog = true
                    }
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var result = true
        // Result is the AND of every grant, so one denial among several requested permissions
        // counts as a failure.
        for (grantResult in grantResults) result = result && grantResult == PackageManager.PERMISSION_GRANTED
        if (!result) {
            // The first denied permission decides whether to open app settings.
            permissionDenied(permissions[grantResults.indexOfFirst { it != PackageManager.PERMISSION_GRANTED }])
        } else {
            // Once access is granted, the original action is repeated; that call now passes its
            // permission check.
            when (requestCode) {
                INTENT_REQUEST_CHOOSE_MEDIA -> requestMedia()
                INTENT_REQUEST_CAMERA -> requestCamera()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) return
        when (requestCode) {
            // Decoding as RGB_565 uses 2 bytes per pixel, which halves memory compared with
            // ARGB_8888 for large camera photos.
            INTENT_REQUEST_CAMERA -> {
                val option = BitmapFactory.Options().apply {
                    inPreferredConfig = Bitmap.Config.RGB_565
                    inJustDecodeBounds = false
                }

                // Nothing is added when there is no saved path or the file cannot be decoded.
                val bitmap = BitmapFactory.decodeFile(takePhotoSavedPath, option) ?: return
                val outputStream = ByteArrayOutputStream()
                val outWidth: Int
                val outHeight: Int
                // Scales so that the longer side is at most 1920 and keeps the aspect ratio using
                // integer division. For example, 4000x3000 becomes 1920x1440, 3000x4000 becomes
                // 1440x1920, and 1000x800 is unchanged.
                if (bitmap.width > MAX_IMAGE_LONG_SIDE && bitmap.width >= bitmap.height) {
                    outHeight = bitmap.height * MAX_IMAGE_LONG_SIDE / bitmap.width
                    outWidth = MAX_IMAGE_LONG_SIDE
                } else if (bitmap.height > MAX_IMAGE_LONG_SIDE) {
                    outWidth = bitmap.width * MAX_IMAGE_LONG_SIDE / bitmap.height
                    outHeight = MAX_IMAGE_LONG_SIDE
                } else {
                    outWidth = bitmap.width
                    outHeight = bitmap.height
                }

                option.apply {
                    this.outWidth = outWidth
                    this.outHeight = outHeight
                }

                val resized = Bitmap.createScaledBitmap(bitmap, outWidth, outHeight, true)
                resized.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                // The item's path is the string returned by MediaStore for the inserted image, not
                // the temporary file path.
                val path = MediaStore.Images.Media.insertImage(contentResolver, resized, "beeet_post_article_" + System.currentTimeMillis(), null)
                val image = PhotoArticlePostImageListItem(path)
                adapter.insertImageItem(image)
                setAndUploadImages(arrayListOf(image))
                // Images over the limit stay in the list; the dialog only warns.
                if (adapter.itemCount > MAX_IMAGE_SELECT) { showPhotoLimitDialog() }
                // The 400 ms delay gives the list time to lay out the new item before scrolling to
                // the last position.
                handler.postDelayed({ binding.recyclerViewPhotoArticleSelectImages.smoothScrollToPosition(adapter.itemCount - 1) }, 400)
            }
            INTENT_REQUEST_CHOOSE_MEDIA -> {
                // A result without data adds nothing.
                data ?: return
                val images: ArrayList<PhotoArticlePostImageListItem> = arrayListOf()
                // A single pick arrives as the intent's data, while a multiple pick arrives as
                // clipData with one URI per item.
                if (data.clipData == null) {
                    val path = data.dataString ?: ""
                    images.add(PhotoArticlePostImageListItem(path))
                    adapter.insertImageItems(images)
                    setAndUploadImages(images)
                } else {
                    val clipData = data.clipData
                    for (i in 0 until clipData!!.itemCount) {
                        val path = clipData.getItemAt(i).uri.toString()
                        images.add(PhotoArticlePostImageListItem(path))
                    }
                    adapter.insertImageItems(images)
                    setAndUploadImages(images)
                }
                if (adapter.itemCount > MAX_IMAGE_SELECT) { showPhotoLimitDialog() }
                handler.postDelayed({ binding.recyclerViewPhotoArticleSelectImages.smoothScrollToPosition(adapter.itemCount - 1) }, 400)
            }
        }
    }

    private fun setAndUploadImages(imageList: ArrayList<PhotoArticlePostImageListItem>) {
        // Each batch gets a new instance. The field holds only the latest one; tasks holds them all
        // for onDestroy to cancel.
        task = UploadImageAsync(this, this)
        // Cancellation in onDestroy covers every batch started here, because each one is recorded
        // before it runs.
        tasks.add(task)
        task.execute(imageList)
    }

    /**
     * On API 23 and later, when the system will no longer show a rationale for the denied
     * permission, the app's settings page is opened instead. Otherwise the denial is simply left
     * as is.
     */
    private fun permissionDenied(permission: String) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permission)) {
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            val uri = Uri.fromParts("package", packageName, null)
            intent.data = uri
            startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
        }
    }

    private fun requestCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            // Only CAMERA is checked, but storage is requested along with it, and both must be
            // granted before requestCamera runs again.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    INTENT_REQUEST_CAMERA)
        } else {
            // The path is stored before launching, so onSaveInstanceState and the later result can
            // locate the photo.
            val file = FileUtils.createTempJpegFile(this)
            takePhotoSavedPath = file.absolutePath
            startActivityForResult(Intent.createChooser(MediaSelector.createCameraIntent(this, file), "take a photo"), INTENT_REQUEST_CAMERA)
        }
    }

    private fun requestMedia() {
        if (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    INTENT_REQUEST_CHOOSE_MEDIA)
        } else {
            startActivityForResult(Intent.createChooser(MediaSelector.createImageMultipleIntent(), "Select Picture"), INTENT_REQUEST_CHOOSE_MEDIA)
        }
    }

    /**
     * This check passes for whitespace-only text; validateBodyTextSpace covers that case
     * separately.
     */
    private fun validatePhotoPostInfo(): Boolean {
        return binding.editTextPhotoArticleText.text.isNotEmpty() &&
                adapter.itemCount > 0 &&
                adapter.itemCount <= MAX_IMAGE_SELECT &&
                adapter.isSucceededUpload()
    }

    /**
     * Sends the adapter's tickets, the text and the ticked service ids. On success it clears the
     * resized cache, returns RESULT_OK with the launching intent, and closes the screen.
     */
    @SuppressLint("CheckResult")
    private fun postPhotoArticle() {
        binding.mask.visibility = View.VISIBLE
        val images = adapter.getTickets().toList()
        val text = binding.editTextPhotoArticleText.text.toString()
        val snsIds = selectSnsListItem.map { sns -> sns.id}
        TimelineDataSource.postPhotos(images, text, snsIds)
                .subscribe({ deleteImages()
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }) { error ->
                    error.printStackTrace()
                    binding.mask.visibility = View.GONE
                    // The screen stays open with the text and photos, so the user can post again.
                    Toast.makeText(this, getString(R.string.network_error_message), Toast.LENGTH_LONG).show()
                }
    }

    /**
     * Removes the directory and everything under it; the returned success flag is not checked.
     */
    private fun deleteImages() {
        File(cacheDir, RESIZED_CACHE_DIR).deleteRecursively()
    }

    /**
     * Passes MAX_IMAGE_SELECT as the format argument so the message states the limit.
     */
    private fun showPhotoLimitDialog() {
        MaterialDialog.Builder(this)
                .content(R.string.photo_select_limit_dialog_text, MAX_IMAGE_SELECT)
                .negativeText(android.R.string.ok)
                .show()
    }

    /**
     * Shown when Post is tapped with no images added.
     */
    private fun showPhotoSelectDialog() {
        MaterialDialog.Builder(this)
                .content(R.string.photo_post_select_none)
                .negativeText(android.R.string.ok)
                .show()
    }
}
