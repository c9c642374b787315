/*
 * Runs the account settings screen, which shows the nickname, the profile image, the
 * blocked-member list, the stamp preview switch and logout. A profile image change flows from the
 * options dialog through checkPermissions to the gallery picker or the camera. The result returns
 * in onActivityResult, where a camera photo is first saved to MediaStore, then cropped square and
 * uploaded through SendBird. SendBird background detection is switched off before each hand-off
 * and back on when a result returns. takePhotoSavedPath links requestCamera to the camera result
 * and survives recreation. Logout runs the server call, then push-token removal, local cleanup and
 * disconnect, then opens login.
 */
package com.jaldenor.keep.setting.interfaces

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.provider.Settings
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil

import com.google.android.material.snackbar.Snackbar
import com.jaldenor.keep.R
import com.jaldenor.keep.block.BlockedMemberListActivity
import com.jaldenor.keep.common.ApiClient
import com.jaldenor.keep.databinding.ActivityAccountSettingBinding
import com.jaldenor.keep.home.BaseApplication
import com.jaldenor.keep.home.ConnectionManager
import com.jaldenor.keep.login.interfaces.LoginActivity
import com.jaldenor.keep.utils.FileUtils
import com.jaldenor.keep.utils.ImageUtils
import com.jaldenor.keep.utils.MediaSelector
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.syncmanager.SendBirdSyncManager
import com.soundcloud.android.crop.Crop

import cn.jpush.android.api.JPushInterface

import java.io.ByteArrayOutputStream
import java.io.File

class AccountSettingActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Absolute path of the temp JPEG the camera writes into. It is set in requestCamera before the
     * camera starts and read when REQUEST_CODE_INTENT_CAMERA returns.
     */
    private var takePhotoSavedPath: String? = null
    private lateinit var binding: ActivityAccountSettingBinding


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_account_setting)
        // The activity may be recreated while the camera app is in front; its photo goes to this path.
        takePhotoSavedPath = savedInstanceState?.getString(KEY_TAKE_PHOTO_SAVED_PATH)
        // Must run after binding is assigned, because initView reaches every view through it.
        initView()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_TAKE_PHOTO_SAVED_PATH, takePhotoSavedPath)
    }

    override fun onResume() {
        super.onResume()
        // Read again on each resume, so a nickname changed in UpdateUserNicknameActivity appears
        // on return. Both views show the same value, or empty text when no user is signed in.
        binding.nicknameTextView.text = SendBird.getCurrentUser()?.nickname ?: ""
        binding.textViewNickname.text = SendBird.getCurrentUser()?.nickname ?: ""
    }

    /**
     * Only views registered in initView reach here, so unknown ids fall through silently.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.linear_layout_nickname -> {
                // Goto update nickname activity
                UpdateUserNicknameActivity.createIntent(this).also { intent ->
                    startActivity(intent)
                }

            }
            R.id.image_view_profile -> showSetProfileOptionsDialog()
            R.id.logout -> logout()
            R.id.linear_layout_blocked_members_list -> {
                Intent(this, BlockedMemberListActivity::class.java).also {
                    startActivity(it)
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Closes without a transition animation, the same as onBackPressed.
            android.R.id.home -> {
                finish()
                overridePendingTransition(0, 0)
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        overridePendingTransition(0, 0)
    }

    private fun initView() {
        setSupportActionBar(binding.toolbarSettings)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_window_close_white_24_dp)
        }

        binding.linearLayoutNickname.setOnClickListener(this)

        val user = SendBird.getCurrentUser()
        // With no current user, an empty URL is passed to the image loader.
        val profileUrl = user?.profileUrl ?: ""
        ImageUtils.displayRoundImageFromUrl(this, profileUrl, binding.imageViewProfile)
        binding.imageViewProfile.setOnClickListener(this)

        binding.linearLayoutBlockedMembersList.setOnClickListener(this)

        binding.logout.setOnClickListener(this)

        binding.switchStampPreview.isChecked = PreferenceUtils.isStampPreviewOn()
        // Each toggle is written to preferences at once; there is no save step.
        binding.switchStampPreview.setOnCheckedChangeListener { buttonView, isChecked -> PreferenceUtils.setStampPreviewOn(isChecked) }
        binding.textViewApplicationVersion.text = "1.4.0"
    }

    private fun showSetProfileOptionsDialog() {
        // Position 0 is select photo and position 1 is take photo. Each uses its own permission
        // set and request code, so the grant callback resumes the right action.
        val items = arrayOf<CharSequence>(getString(R.string.setting_dialog_select_photo), getString(R.string.setting_dialog_take_photo))

        AlertDialog.Builder(this)
                .setItems(items, DialogInterface.OnClickListener { dialog, position ->
                    if (position == 0) {
                        checkPermissions(MEDIA_MANDATORY_PERMISSIONS, REQUEST_CODE_MEDIA_PERMISSIONS)
                    } else if (position == 1) {
                        checkPermissions(CAMERA_MANDATORY_PERMISSIONS, REQUEST_CODE_CAMERA_PERMISSIONS)
                    }
                })
                .create()
                .show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)

        // Turned off before every hand-off to a picker, camera or permission dialog, and turned
        // back on here once any result returns (or in onRequestPermissionsResult when no action
        // starts).
        SendBird.setAutoBackgroundDetection(true)
        // Checked before RESULT_OK, so a Crop.RESULT_ERROR result code only shows the error toast and
        // skips all handling below.
        if (resultCode == Crop.RESULT_ERROR) {
            Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_SHORT).show()
            return
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CODE_INTENT_CAMERA) {
                // RGB_565 uses 2 bytes per pixel instead of 4, so a 4000x3000 photo decodes to
                // about 24 MB instead of 48 MB. If decoding fails, nothing further happens.
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.RGB_565
                options.inJustDecodeBounds = false
                val bitmap = BitmapFactory.decodeFile(takePhotoSavedPath, options)
                if (bitmap != null) {
                    val bytes = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes)
                    // The title carries the current time in milliseconds, so repeated captures do
                    // not share a title. The returned content URI string becomes the crop source.
                    val path = MediaStore.Images.Media.insertImage(contentResolver, bitmap, "beeet_account_" + System.currentTimeMillis(), null)
                    beginCrop(Uri.parse(path))
                }
            } else if (requestCode == Crop.REQUEST_PICK) {
                // A missing intent passes null, which beginCrop ignores.
                beginCrop(if (intent == null) null else intent.data)
            } else if (requestCode == Crop.REQUEST_CROP) {
                // The crop output URI is resolved to a file path. The upload happens only when a
                // path comes back and that file exists.
                val localMedia = FileUtils.getFileInfo(this, Crop.getOutput(intent))
                val path = localMedia?.get("path") as? String
                if (path != null) {
                    val file = File(path)
                    if (file.exists()) {
                        updateCurrentUserProfileImage(file)
                    }
                }
            }
        }
    }

    /**
     * Requests only the permissions still missing. For example, with CAMERA granted but
     * WRITE_EXTERNAL_STORAGE not, the camera flow requests storage alone under code 2.
     */
    private fun checkPermissions(mandatoryPermissions: Array<String>, requestCode: Int) {
        val requestPermissions = ArrayList<String>()
        for (permission in mandatoryPermissions) {
            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions.add(permission)
            }
        }

        if (requestPermissions.size > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                SendBird.setAutoBackgroundDetection(false)
                requestPermissions(requestPermissions.toTypedArray(), requestCode)
            } else {
                // Runtime requests do not exist below M. The denial is reported for the first
                // mandatory permission, which may not be the one missing.
                permissionDenied(mandatoryPermissions[0])
            }
        } else {
            // All permissions are already held, so the action starts directly. Detection is off,
            // so leaving for the picker or the camera is not taken as the app going to background.
            SendBird.setAutoBackgroundDetection(false)
            when (requestCode) {
                REQUEST_CODE_MEDIA_PERMISSIONS -> Crop.pickImage(this)
                REQUEST_CODE_CAMERA_PERMISSIONS -> requestCamera()
            }
        }
    }

    public override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // One denied permission fails the whole request, and the denial is reported for the first
        // permission denied. A denial turns background detection back on.
        if (grantResults.any { it != PackageManager.PERMISSION_GRANTED }) {
            SendBird.setAutoBackgroundDetection(true)
            // The same index is used in both arrays, so the permission reported matches the first
            // denied grant.
            permissionDenied(permissions[grantResults.indexOfFirst { it != PackageManager.PERMISSION_GRANTED }])
            return
        }
        // REQUEST_CODE_INTENT_CAMERA, used by requestCamera, matches no branch here, so granting
        // that request starts nothing and only turns background detection back on.
        when (requestCode) {
            REQUEST_CODE_MEDIA_PERMISSIONS -> Crop.pickImage(this)
            REQUEST_CODE_CAMERA_PERMISSIONS -> requestCamera()
            else -> SendBird.setAutoBackgroundDetection(true)
        }
    }

    /**
     * On M and above, when no rationale should be shown, this opens the app details settings. That
     * result returns with REQUEST_PERMISSION_SETTING, which onActivityResult handles only by
     * turning detection back on. Otherwise a snackbar is shown.
     */
    private fun permissionDenied(permission: String) {
        // User turned down permission. If you select don't show again, should go to settings of application
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !shouldShowRequestPermissionRationale(permission)) {
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).also { intent ->
                intent.data = Uri.fromParts("package", packageName, null)
                startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
            }
            return
        }
        Snackbar.make(binding.layoutSettings, "Permission denied.", Snackbar.LENGTH_LONG).show()
    }

    private fun requestCamera() {
        // CAMERA is checked again here, because onRequestPermissionsResult also calls this after a
        // grant.
        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    REQUEST_CODE_INTENT_CAMERA)
        } else { // Create a temp image file
            val photoFile = FileUtils.createTempJpegFile(this)
            // Stored before the camera starts, so onActivityResult and onSaveInstanceState both
            // see the path.
            takePhotoSavedPath = photoFile.absolutePath
            // Start a camera capturing Activity
            startActivityForResult(Intent.createChooser(MediaSelector.createCameraIntent(this, photoFile), "take a photo"), REQUEST_CODE_INTENT_CAMERA)
        }
    }

    /**
     * Re-sends the current nickname unchanged, or an empty one when no user is signed in, along
     * with the new image file.
     */
    private fun updateCurrentUserProfileImage(profileImage: File) {
        val currentUser = SendBird.getCurrentUser()
        val currentUserNickname = if (currentUser == null) "" else currentUser.nickname
        SendBird.updateCurrentUserInfoWithProfileImage(currentUserNickname, profileImage) { sendBirdException ->
            if (sendBirdException != null) {
                // On failure the old image stays, and only a network error snackbar is shown.
                showSnackbar(getString(R.string.network_error_message))
                return@updateCurrentUserInfoWithProfileImage
            }
            val user = SendBird.getCurrentUser()
            val profileUrl = user?.profileUrl ?: ""
            // The new URL is read from the current user after a successful update, so the view
            // shows the uploaded image.
            ImageUtils.displayRoundImageFromUrl(this, profileUrl, binding.imageViewProfile)
        }
    }

    private fun showSnackbar(message: String) {
        Snackbar.make(binding.layoutSettings, message, Snackbar.LENGTH_SHORT).show()
    }

    private fun logout() {
        // SendBird cleanup starts only after the server logout succeeds. On error, the user stays
        // signed in on this screen.
        ApiClient(this)
                .logout()
                .subscribe({
                    logoutSendbird()
                }, {
                    it.printStackTrace()
                    showSnackbar(getString(R.string.network_error_message))
                })
    }

    private fun logoutSendbird() {
        SendBird.unregisterPushTokenAllForCurrentUser(object : SendBird.UnregisterPushTokenHandler {
            override fun onUnregistered(e: SendBirdException?) {
                // An unregister error is only printed, and local cleanup continues regardless.
                e?.printStackTrace()
                // Captured before PreferenceUtils.logout, then used after disconnect to clear this
                // user's sync cache.
                val userId = PreferenceUtils.getUserId()

                PreferenceUtils.removeFailedMessage()
                PreferenceUtils.removeFailedFileMessageUris()
                JPushInterface.deleteAlias(this@AccountSettingActivity, 0)
                PreferenceUtils.logout()

                ConnectionManager.disconnect(object : SendBird.DisconnectHandler {
                    override fun onDisconnected() {
                        val application = (application as BaseApplication)
                        // The sync cache is cleared only when the application reports the sync
                        // manager as set up.
                        if (application.isSyncManagerSetup) {
                            SendBirdSyncManager.getInstance().clearCache(userId)
                        }

                        val notificationManager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        // Clears every notification this app has posted, so none remain after
                        // logout.
                        notificationManager.cancelAll()

                        // The login screen opens before this activity finishes, with no transition
                        // animation.
                        startActivity(LoginActivity.createLogoutIntent(this@AccountSettingActivity))
                        finish()
                        overridePendingTransition(0, 0)
                    }
                })
            }
        })
    }

    private fun beginCrop(source: Uri?) {
        // A null source, such as a cancelled pick or an intent without data, ends the flow
        // quietly.
        if (source == null) return
        val destination = Uri.fromFile(FileUtils.createTempJpegFile(this@AccountSettingActivity))
        // Crops to a fresh temp JPEG at a square aspect. The result comes back to onActivityResult
        // as Crop.REQUEST_CROP.
        Crop.of(source, destination).asSquare().start(this)
    }

    companion object {

        private val REQUEST_CODE_MEDIA_PERMISSIONS = 1
        private val REQUEST_CODE_CAMERA_PERMISSIONS = 2
        /**
         * Serves as both the permission request code in requestCamera and the activity result code
         * of the camera intent.
         */
        private val REQUEST_CODE_INTENT_CAMERA = 241
        private val REQUEST_PERMISSION_SETTING = 3
        private const val KEY_TAKE_PHOTO_SAVED_PATH = "takePhotoSavedPath"

        fun createIntent(context: Context): Intent {
            return Intent(context, AccountSettingActivity::class.java)
        }

        /**
         * Picking needs storage access only.
         */
        private val MEDIA_MANDATORY_PERMISSIONS = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        /**
         * Capturing needs both the camera and storage access.
         */
        private val CAMERA_MANDATORY_PERMISSIONS = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }
}
