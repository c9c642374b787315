/*
 * Lets the user compose an article from a title, a body, an optional category, images from the
 * camera or gallery and optional connected services, then uploads it. The camera and gallery
 * buttons check permissions and open a chooser, and onActivityResult adds each returned image URI
 * to the list adapter, which calls back onChanged to refresh the count label. The post button
 * validates the input and, if the configuration listed connected services, shows a service picker
 * first. postArticle then builds image files on a worker thread and uploads them, clearing the
 * resize cache folder whether the upload succeeds or fails. Categories and services come from
 * fetchConfiguration at creation, and the pending camera output path survives activity recreation
 * through the saved state.
 */
package com.jaldenor.keep.articlepost.interfaces

import android.Manifest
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

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.snackbar.Snackbar
import com.jaldenor.keep.R
import com.jaldenor.keep.articlepost.model.ArticlePostImageListItem
import com.jaldenor.keep.source.remote.ConfigurationDataSource
import com.jaldenor.keep.source.remote.TimelineDataSource
import com.jaldenor.keep.source.remote.entity.Configuration
import com.jaldenor.keep.utils.FileUtils
import com.jaldenor.keep.utils.ImageUtils
import com.jaldenor.keep.utils.MediaSelector

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import androidx.databinding.DataBindingUtil
import com.jaldenor.keep.databinding.ActivityArticlePostBinding

import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

/**
 * The activity is its own image-list listener: initView passes it to the adapter, which calls
 * onChanged.
 */
class ArticlePostActivity : AppCompatActivity(), ArticlePostImageListAdapter.OnItemListChangeListener {

  companion object {

    private const val DEFAULT_MIME_TYPE = "image/jpeg"
    private const val RESIZED_CACHE_DIR = "shared/resize_image"
    /**
     * Request code for the app-settings screen opened by permissionDenied; onActivityResult has no
     * branch for it, so that result only reaches the resultCode check.
     */
    private const val REQUEST_PERMISSION_SETTING = 1
    /**
     * Not a hard cap on selection: more images can be added, but the post is refused, the limit
     * dialog is shown and the count label turns red while the count is above it.
     */
    private const val MAX_IMAGE_SELECT = 20
    /**
     * Longest side, in pixels, that a camera photo is scaled down to before it is stored in
     * MediaStore.
     */
    private const val MAX_IMAGE_LONG_SIDE = 1920
    private const val KEY_TAKE_PHOTO_SAVED_PATH = "takePhotoSavedPath"

    fun createIntent(context: Context): Intent {
      return Intent(context, ArticlePostActivity::class.java)
    }

    /**
     * Each code is used both as a permission request code and as an activity result code, so a
     * granted permission can re-run the same action.
     */
    private const val INTENT_REQUEST_CHOOSE_MEDIA = 301
    private const val INTENT_REQUEST_CAMERA = 302
  }

  private lateinit var binding: ActivityArticlePostBinding
  private lateinit var adapter: ArticlePostImageListAdapter
  /**
   * Becomes true only once the configuration arrives with at least one connected service; until
   * then the post button uploads directly.
   */
  private var isShowSnsSelectDialog = false
  private var takePhotoSavedPath: String? = null
  private val handler = Handler()
  private var categoryList = listOf<Configuration.ConfigurationData.Category>()
  /**
   * Index into categoryList, where -1 means no category chosen; postArticleWithImages then sends
   * an empty category.
   */
  private var categorySelectIndex = -1
  private var snsListItem = listOf<Configuration.ConfigurationData.Service>()
  /**
   * Services ticked in the post dialog; the list persists if the dialog is dismissed and reopened.
   */
  private var selectSnsListItem = mutableListOf<Configuration.ConfigurationData.Service>()


  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    binding = DataBindingUtil.setContentView(this, R.layout.activity_article_post)
    // The activity may be recreated while the camera app is in front; its photo goes to this path.
    takePhotoSavedPath = savedInstanceState?.getString(KEY_TAKE_PHOTO_SAVED_PATH)

    initView()
    fetchConfiguration()
  }

  override fun onSaveInstanceState(outState: Bundle) {
    super.onSaveInstanceState(outState)
    outState.putString(KEY_TAKE_PHOTO_SAVED_PATH, takePhotoSavedPath)
  }

  override fun onOptionsItemSelected(item: MenuItem?): Boolean {
    if (item?.itemId == android.R.id.home) {
      finish()
    }
    return super.onOptionsItemSelected(item)
  }

  override fun onRequestPermissionsResult(
      requestCode: Int,
      permissions: Array<out String>,
      grantResults: IntArray
  ) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)

    // True only if every result is granted; an empty result array also folds to true.
    val hasPermission = grantResults.fold(true) { result, targetPermissionResult ->
      result && targetPermissionResult == PackageManager.PERMISSION_GRANTED
    }

    if (!hasPermission) {
      // The first denied permission decides whether the settings screen is offered.
      permissionDenied(permissions[grantResults.indexOfFirst { it != PackageManager.PERMISSION_GRANTED }])
      return
    }

    // Re-running the request method now passes its permission check and opens the chooser.
    when (requestCode) {
      INTENT_REQUEST_CAMERA -> requestCamera()
      INTENT_REQUEST_CHOOSE_MEDIA -> requestMedia()
    }
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    super.onActivityResult(requestCode, resultCode, data)
    // A cancelled pick or camera shot adds nothing.
    if (resultCode != RESULT_OK) {
      return
    }

    when (requestCode) {
      INTENT_REQUEST_CHOOSE_MEDIA -> {
        // A single pick comes back in dataString with clipData null; a multiple pick comes back as
        // clip items.
        val intent = data ?: return
        val clip = intent.clipData
        if (clip == null) {
          val intentUri = intent.dataString
          adapter.insertImageItem(ArticlePostImageListItem(intentUri!!))
        } else {
          for (i in 0 until clip.itemCount) {
            val item = clip.getItemAt(i)
            val uri = item.uri.toString()
            adapter.insertImageItem(ArticlePostImageListItem(uri))
          }
        }

        // The picked images are kept even above the limit; only the dialog warns.
        if (adapter.itemCount > MAX_IMAGE_SELECT) {
          showPhotoLimitDialog()
        }

        // The scroll runs 400 ms later and reads itemCount at that time, so it targets the last
        // item then in the list.
        handler.postDelayed(object : Runnable {
          override fun run() {
            binding.recyclerViewSelectImages.smoothScrollToPosition(adapter.itemCount - 1)
          }
        }, 400)
      }
      INTENT_REQUEST_CAMERA -> {
        // RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888; a missing or undecodable
        // file makes decodeFile return null, and nothing is added.
        val options = BitmapFactory.Options()
        options.inPreferredConfig = Bitmap.Config.RGB_565
        options.inJustDecodeBounds = false
        val bitmap = BitmapFactory.decodeFile(takePhotoSavedPath, options) ?: return
        val baos = ByteArrayOutputStream()
        var resizedWidth = bitmap.width
        var resizedHeight = bitmap.height
        // Landscape 4000x3000: width wins, so 1920 x 3000*1920/4000 = 1440. Portrait 3000x4000
        // takes the second branch and gives 1440 x 1920. Photos with both sides at most 1920 keep
        // their size, and integer division truncates.
        when {
          (bitmap.width > MAX_IMAGE_LONG_SIDE && bitmap.width >= bitmap.height) -> {
            resizedWidth = MAX_IMAGE_LONG_SIDE
            resizedHeight = bitmap.height * MAX_IMAGE_LONG_SIDE / bitmap.width
          }
          (bitmap.height > MAX_IMAGE_LONG_SIDE) -> {
            resizedWidth = bitmap.width * MAX_IMAGE_LONG_SIDE / bitmap.height
            resizedHeight = MAX_IMAGE_LONG_SIDE
          }
        }
        options.outWidth = resizedWidth
        options.outHeight = resizedHeight
        val resized = Bitmap.createScaledBitmap(bitmap, resizedWidth, resizedHeight, true)
        resized.compress(Bitmap.CompressFormat.JPEG, 100, baos)
        val title = "beeet_post_article_${System.currentTimeMillis()}"
        // insertImage stores the bitmap in the shared image store and returns its content URI as a
        // string, the same form as gallery picks.
        val path = MediaStore.Images.Media.insertImage(contentResolver, resized, title, null)
        adapter.insertImageItem(ArticlePostImageListItem(path))
        if (adapter.itemCount > MAX_IMAGE_SELECT) {
          showPhotoLimitDialog()
        }

        handler.postDelayed(object : Runnable {
          override fun run() {
            binding.recyclerViewSelectImages.smoothScrollToPosition(adapter.itemCount - 1)
          }
        }, 400)

        // Refreshes the count label here as well as in onChanged.
        binding.textViewPhotoPostLimit.text = String.format(
            getString(R.string.limit_photo_post),
            adapter.itemCount,
            MAX_IMAGE_SELECT
        )
      }
    }
  }

  private fun initView() {
    adapter = ArticlePostImageListAdapter(this, this)
    binding.recyclerViewSelectImages.adapter = adapter
    // Selected images scroll horizontally.
    binding.recyclerViewSelectImages.layoutManager = LinearLayoutManager(this).apply {
      orientation = LinearLayoutManager.HORIZONTAL
    }

    setSupportActionBar(binding.toolbarArticlePost)

    supportActionBar?.setDisplayHomeAsUpEnabled(true)
    supportActionBar?.setHomeAsUpIndicator(R.drawable.icon_back)

    binding.imageButtonArticleCamera.setOnClickListener {
      requestCamera()
    }

    binding.imageButtonArticlePhoto.setOnClickListener {
      requestMedia()
    }

    binding.imageButtonArticlePost.setOnClickListener {
      // All three checks must pass; otherwise the error dialog works out which message to show.
      if (validatePostInfo() && validateTitleSpace() && validateBodyTextSpace()) {
        if (isShowSnsSelectDialog) {
          showPostArticleDialog()
        } else {
          postArticle()
        }
      } else {
        showPostValidateErrorDialog()
      }
    }

    // Until a category is picked the button shows the default category label.
    setCategoryText(getString(R.string.article_category))
    binding.buttonSelectCategory.setOnClickListener {
      showCategoryDialog()
    }

    binding.textViewPhotoPostLimit.text = String.format(
        getString(R.string.limit_photo_post),
        adapter.itemCount,
        MAX_IMAGE_SELECT
    )
  }

  private fun fetchConfiguration() {
    // An error is only logged, leaving the category dialog empty and the post going straight to
    // upload without the service dialog.
    ConfigurationDataSource.list().subscribe(BiConsumer { configuration, error ->
      if (error != null) {
        error.printStackTrace()
      } else {
        categoryList = configuration.data.categories
        // Only connected services are kept, so the flag below is set whenever this list is
        // non-empty.
        snsListItem = configuration.data.connectedServices.filter { it.connected }
        if (snsListItem.any { it.connected }) {
          isShowSnsSelectDialog = true
        }
      }
    })
  }

  private fun postArticle() {
    // The mask covers the screen during the upload; it is hidden on failure, and on success the
    // activity finishes.
    binding.mask.visibility = View.VISIBLE

    // Image files are built on a new thread; the upload is then started, or the error shown, on
    // the main thread.
    Single.create<List<TimelineDataSource.PostArticleImage>> { emitter ->
      emitter.onSuccess(createPostArticleImages())
    }.subscribeOn(Schedulers.newThread()).observeOn(AndroidSchedulers.mainThread()).subscribe(
        Consumer { images ->
          postArticleWithImages(images)
        }, Consumer { error ->
      error.printStackTrace()
      deleteImages()
      showSnackbar(getString(R.string.network_error_message))
      binding.mask.visibility = View.GONE
    })
  }

  /**
   * One file per adapter item, in list order, each sent with the JPEG MIME type; this runs on the
   * worker thread.
   */
  private fun createPostArticleImages(): List<TimelineDataSource.PostArticleImage> {
    val postArticleImages = mutableListOf<TimelineDataSource.PostArticleImage>()
    for (targetItem in adapter.getImageItems()) {
      val file = FileUtils.createPostArticleJpegFile(this, targetItem.localUri)
      postArticleImages.add(TimelineDataSource.PostArticleImage(file, DEFAULT_MIME_TYPE))
    }
    return postArticleImages
  }

  private fun postArticleWithImages(articleImages: List<TimelineDataSource.PostArticleImage>) {
    // The post date is the current time in the pattern taken from resources.
    val sdf = SimpleDateFormat(getString(R.string.default_date_format))
    val date = Date()
    val title = binding.editTextArticleTitle.text.toString()
    val convertDate = sdf.format(date)
    val body = binding.editTextArticleText.text.toString()
    val category = if (categorySelectIndex == -1) "" else categoryList[categorySelectIndex].id
    // Only service ids are sent.
    val serviceList = selectSnsListItem.map { service -> service.id }

    TimelineDataSource.postArticle(title, convertDate, body, category, articleImages, serviceList)
        .subscribe(
            Action {
              // On success the cache is cleared and the caller gets RESULT_OK with the starting
              // intent.
              deleteImages()
              setResult(Activity.RESULT_OK, intent)
              finish()
            }, Consumer { error ->
          error.printStackTrace()
          deleteImages()
          showSnackbar(getString(R.string.network_error_message))
          binding.mask.visibility = View.GONE
        })
  }

  private fun deleteImages() {
    // Removes the resize folder under the app cache directory and everything in it.
    val deleteTargetDir = File(cacheDir, RESIZED_CACHE_DIR)
    deleteTargetDir.deleteRecursively()
  }

  // タイトル・本文が空でなく、画像が上限枚数以内の場合にtrue
  private fun validatePostInfo(): Boolean {
    return binding.editTextArticleTitle.text.isNotEmpty() &&
        binding.editTextArticleText.text.isNotEmpty() &&
        adapter.itemCount <= MAX_IMAGE_SELECT
  }

  // タイトルに文字列以外の文字（スペース入力のみ等）の場合
  private fun validateTitleSpace(): Boolean {
    val articleTitle = binding.editTextArticleTitle.text
    // True when at least one character is not whitespace: "" and "   " both give false, " a "
    // gives true.
    return articleTitle.any { !it.isWhitespace() }
  }

  // 本文入力欄に文字列以外の文字（スペース入力のみ等）の場合
  private fun validateBodyTextSpace(): Boolean {
    val articleBody = binding.editTextArticleText.text
    return articleBody.any { !it.isWhitespace() }
  }

  private fun setCategoryText(category: String) {
    // The picked name is put into the category_name format string.
    binding.buttonSelectCategory.text = String.format(getString(R.string.category_name), category)
  }

  /**
   * カテゴリーリスト表示ダイアログ
   */
  private fun showCategoryDialog() {
    // Opens with the current choice preselected (-1 selects nothing). With
    // alwaysCallSingleChoiceCallback every tap updates the button label and index at once, and
    // returning true accepts the choice.
    MaterialDialog.Builder(this)
        .items(categoryList.map { item -> item.displayName })
        .alwaysCallSingleChoiceCallback()
        .itemsCallbackSingleChoice(
            categorySelectIndex,
            object : MaterialDialog.ListCallbackSingleChoice {
              override fun onSelection(
                  dialog: MaterialDialog?,
                  itemView: View?,
                  which: Int,
                  text: CharSequence?
              ): Boolean {
                setCategoryText(text.toString())
                categorySelectIndex = which
                return true
              }
            }
        )
        .widgetColorRes(R.color.colorPrimary)
        .show()
  }

  private fun showPostValidateErrorDialog() {
    // The over-limit case takes priority over text problems.
    if (adapter.itemCount > MAX_IMAGE_SELECT) {
      showPhotoLimitDialog()
    } else {
      val title = binding.editTextArticleTitle.text
      val body = binding.editTextArticleText.text
      // An empty or blank title gives the title message. If both title and body are filled the
      // content is empty, and any other case gives the body message. For example, title "Hi" with
      // body "   " gives the body message.
      val dialogContent = when {
        !validateTitleSpace() || title.isEmpty() -> getString(R.string.post_validate_article_title)
        validateBodyTextSpace() && body.isNotEmpty() -> ""
        else -> getString(R.string.post_validate_article_body)
      }

      MaterialDialog.Builder(this)
          .title(R.string.article_post_validate_title)
          .content(dialogContent)
          .negativeText(android.R.string.ok)
          .show()
    }
  }

  private fun showPostArticleDialog() {
    val dialog = MaterialDialog.Builder(this)
        .customView(R.layout.dialog_post_article, false)
        .build()
    // The transparent window background lets the custom layout's own shape show.
    dialog.window?.setBackgroundDrawable(ColorDrawable(ContextCompat.getColor(this, android.R.color.transparent)))

    dialog.show()
    val snsListLayout = dialog.customView!!.findViewById<LinearLayout>(R.id.linearLayoutSnsList)
    // One row is inflated per connected service into the dialog's service list.
    snsListItem.forEach { service ->
      val listItem = layoutInflater.inflate(R.layout.list_item_sns_item, null)

      if (listItem == null) {
        return
      }

      val infoView = listItem.findViewById<RelativeLayout>(R.id.relativeLayoutInfoView)
      val iconView = listItem.findViewById<ImageView>(R.id.imageViewSnsIcon)
      val nameView = listItem.findViewById<TextView>(R.id.textViewSnsName)
      val selectView = listItem.findViewById<ImageView>(R.id.imageViewCheckMarkYellow)

      ImageUtils.displayImageFromUrlWithoutPlaceholder(this, service.iconUrl, iconView, null)
      // The row label shows the service id.
      nameView.text = service.id
      // Each row's checked look follows the activated state of infoView, which starts from
      // selectSnsListItem, and a tap toggles it and adds or removes the service from that list.
      infoView.isActivated = selectSnsListItem.contains(service)
      selectView.visibility = if (infoView.isActivated) View.VISIBLE else View.GONE
      iconView.alpha = if (infoView.isActivated) 1.0f else 0.2f
      infoView.setOnClickListener {
        infoView.isActivated = !infoView.isActivated
        selectView.visibility = if (infoView.isActivated) View.VISIBLE else View.GONE
        if (infoView.isActivated) {
          iconView.alpha = 1.0f
          selectSnsListItem.add(service)
        } else {
          iconView.alpha = 0.2f
          selectSnsListItem.remove(service)
        }
      }

      listItem.layoutParams = ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
      )
      // setMargins takes raw pixels, so this is 24 px on every side; weight 1 shares the row width
      // equally.
      val margin = 24
      val layoutParams = LinearLayout.LayoutParams(listItem.layoutParams)
      layoutParams.gravity = Gravity.CENTER_VERTICAL
      layoutParams.weight = 1f
      layoutParams.setMargins(margin, margin, margin, margin)
      snsListLayout.addView(listItem, layoutParams)
    }

    // Cancel only dismisses; the ticked services stay in selectSnsListItem for the next open.
    dialog.customView!!.findViewById<Button>(R.id.imageButtonCancelPost).setOnClickListener {
      dialog.dismiss()
    }
    // Dismisses the dialog, then uploads with the ticked services.
    dialog.customView!!.findViewById<Button>(R.id.buttonPostWithSnsSharing).setOnClickListener {
      dialog.dismiss()
      postArticle()
    }
  }

  private fun requestCamera() {
    // Only CAMERA is checked, but both CAMERA and storage write are requested, and the result
    // handler needs both granted before calling back here.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(
          this, arrayOf(
          Manifest.permission.CAMERA,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
      ),
          INTENT_REQUEST_CAMERA
      )
    } else {
      val outputFile = FileUtils.createTempJpegFile(this)
      // The path is stored before launch so onActivityResult can decode the photo written there,
      // even after recreation.
      takePhotoSavedPath = outputFile.absolutePath
      val intent = MediaSelector.createCameraIntent(this, outputFile)
      val chooser = Intent.createChooser(intent, "take a photo")
      startActivityForResult(chooser, INTENT_REQUEST_CAMERA)
    }
  }

  private fun requestMedia() {
    // The gallery chooser asks for multiple images and needs storage write permission first.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED
    ) {
      ActivityCompat.requestPermissions(
          this,
          arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
          INTENT_REQUEST_CHOOSE_MEDIA
      )
    } else {
      val chooser = Intent.createChooser(MediaSelector.createImageMultipleIntent(), "Select Picture")
      startActivityForResult(chooser, INTENT_REQUEST_CHOOSE_MEDIA)
    }
  }

  private fun permissionDenied(permission: String) {
    // On M and above, a denial with no rationale to show opens this app's settings screen;
    // otherwise, and below M, nothing happens.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (!shouldShowRequestPermissionRationale(permission)) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        val uri = Uri.fromParts("package", packageName, null)
        intent.data = uri
        startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
      }
    }
  }

  private fun showSnackbar(text: String) {
    // The snackbar is anchored to the post layout.
    Snackbar.make(findViewById(R.id.layoutPostArticle), text, Snackbar.LENGTH_SHORT).show()
  }

  private fun showPhotoLimitDialog() {
    // The limit number fills the dialog text's format argument.
    MaterialDialog.Builder(this)
        .content(R.string.photo_select_limit_dialog_text, MAX_IMAGE_SELECT)
        .negativeText(android.R.string.ok)
        .show()
  }

  /**
   * Called by the adapter when its items change; hides the list when empty, updates the count
   * label and turns it red above the limit.
   */
  override fun onChanged() {
    val isArticleImagesEmpty = adapter.itemCount == 0
    binding.recyclerViewSelectImages.visibility = if (isArticleImagesEmpty) View.GONE else View.VISIBLE
    binding.textViewPhotoPostLimit.text = String.format(
        getString(R.string.limit_photo_post),
        adapter.itemCount,
        MAX_IMAGE_SELECT
    )
    if (adapter.itemCount > MAX_IMAGE_SELECT) {
      // Red is shown while over the limit.
      binding.textViewPhotoPostLimit.setTextColor(Color.RED)
    } else {
      binding.textViewPhotoPostLimit.setTextColor(Color.BLACK)
    }
  }
}
