/*
 * Runs the signed-in home screen: a three-page ViewPager (friend list 0, timeline 1, joined
 * channels 2) kept in step with a bottom navigation bar, plus one floating button whose action and
 * icon follow the current page. Incoming calls reach it through call data stored in
 * PreferenceUtils and the local broadcasts CALL_RECEIVED and CALL_CANCEL. fetchChannel looks up
 * the SendBird channel, finds the other member and then opens the chat, shows an accept/deny
 * dialog, or denies the call at once if either side blocks the other. Accepting goes through
 * checkPermissions and onRequestPermissionsResult into showOpenTok. When no call is pending,
 * onResume runs the server version check; onCreate also registers the JPush ID and preloads
 * sticker images.
 */
package com.jaldenor.keep.home.interfaces

import android.Manifest
import android.animation.Animator
import android.app.Activity
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import cn.jpush.android.api.JPushInterface
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.getbase.floatingactionbutton.AddFloatingActionButton
import com.getbase.floatingactionbutton.FloatingActionsMenu
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.jaldenor.keep.R
import com.jaldenor.keep.articlepost.interfaces.ArticlePostActivity
import com.jaldenor.keep.articlepost.interfaces.PhotoArticlePostActivity
import com.jaldenor.keep.common.ApiClient
import com.jaldenor.keep.common.PushClient
import com.jaldenor.keep.databinding.ActivityHomeBinding
import com.jaldenor.keep.friendrequest.FriendRequestActivity
import com.jaldenor.keep.groupchannel.interfaces.GroupChannelActivity
import com.jaldenor.keep.groupchannel.interfaces.NewGroupChannelActivity
import com.jaldenor.keep.home.ConnectionManager
import com.jaldenor.keep.jpush.Logger
import com.jaldenor.keep.opentok.OpenTokActivity
import com.jaldenor.keep.setting.interfaces.AccountSettingActivity
import com.jaldenor.keep.utils.CheckVersion
import com.jaldenor.keep.utils.ImageUtils
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.User
import io.reactivex.functions.Consumer
import java.util.Collections
import kotlin.jvm.JvmStatic
import org.json.JSONException
import org.json.JSONObject

class HomeActivity : AppCompatActivity(), BottomNavigationView.OnNavigationItemSelectedListener, ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Set and cleared only by the animator listeners in showFab and hideFab, so repeated calls
     * during a running animation return early instead of restarting it.
     */
    private var isShowAnimating = false
    private var isHideAnimating = false
    /**
     * Captured once from fabHome.y in initView and used by showFab as the translationY to return
     * to.
     */
    private var fabBaseY: Float = 0f
    /**
     * The incoming-call dialog, or null when none is open; the cancel receiver, the deny button
     * and showOpenTok all clear it.
     */
    private var callDialog: MaterialDialog? = null
    private var versionCheckDialog: MaterialDialog? = null

    /**
     * Filled in fetchChannel with the other channel member's id and later passed to callDeny and
     * to the OpenTok receiving intent.
     */
    private var callUserId = ""

    /**
     * Dismisses the call dialog only if it is still on screen; a dialog that exists but is not
     * showing keeps its reference.
     */
    private val mCallCancelReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (callDialog != null) {
                if (callDialog!!.isShowing) {
                    callDialog!!.dismiss()
                    callDialog = null
                }
            }
        }
    }

    /**
     * Acts only when a call token is stored and this window has focus; otherwise the stored call
     * stays pending and onResume picks it up while the token is still there.
     */
    private val mCallReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (!PreferenceUtils.getCallDataToken().isEmpty()) {
                if (this@HomeActivity.hasWindowFocus()) {
                    fetchChannel(PreferenceUtils.getCallDataChannelUrl())
                }
            }
        }
    }

    /**
     * Assigned first thing in onCreate; every other method reads views through it, so none may run
     * before that.
     */
    private lateinit var binding: ActivityHomeBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = DataBindingUtil.setContentView(this, R.layout.activity_home)

        // JPUSH登録
        registerJpush()

        // Local broadcasts stay inside this app's process; both receivers are removed again in
        // onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mCallCancelReceiver,
                IntentFilter("CALL_CANCEL"))

        LocalBroadcastManager.getInstance(this).registerReceiver(mCallReceiver,
                IntentFilter("CALL_RECEIVED"))

        // Open-chat launch from createToChannelIntent, handled only for a logged-in user. If
        // SendBird is not connected it connects first, and a connect error silently drops the
        // request.
        if (intent.getBooleanExtra(EXTRA_IS_TO_CHANNEL, false)) {
            if (PreferenceUtils.getToken().isNotEmpty()) {
                if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN) {
                    fetchChannel(intent.getStringExtra(EXTRA_CALL_DATA_CHANNEL_URL)!!)
                } else {
                    ConnectionManager.connect(PreferenceUtils.getUserId(),
                            object : SendBird.ConnectHandler {
                                override fun onConnected(user: User?, e: SendBirdException?) {
                                    if (e != null) {
                                        return
                                    }

                                    fetchChannel(intent.getStringExtra(EXTRA_CALL_DATA_CHANNEL_URL)!!)
                                }
                            })
                }
            }
        }

        // ViewPager初期化
        initView()
    }

    /**
     * A pending call takes priority: the version check runs only when no call token is stored, and
     * the deny button in showCallDialog runs it afterwards instead.
     */
    override fun onResume() {
        super.onResume()
        if (PreferenceUtils.getCallDataToken().isNotEmpty()) {
            if (PreferenceUtils.getToken().isNotEmpty()) {
                if (SendBird.getConnectionState() == SendBird.ConnectionState.OPEN) {
                    fetchChannel(PreferenceUtils.getCallDataChannelUrl())
                } else {
                    ConnectionManager.connect(PreferenceUtils.getUserId(),
                            object : SendBird.ConnectHandler {
                                override fun onConnected(user: User?, e: SendBirdException?) {
                                    if (e != null) {
                                        return
                                    }
                                    fetchChannel(PreferenceUtils.getCallDataChannelUrl())
                                }
                            })
                }
            }
        } else {
            checkVersionCode()
        }
        // Collapses without animation so a return from a posting screen shows the plain floating
        // button again.
        if (binding.fabTimelineMenu.isExpanded) {
            binding.fabTimelineMenu.collapseImmediately()
        }
    }

    override fun onDestroy() {
        // The receivers registered in onCreate go with this instance, so a destroyed or recreated
        // screen no longer reacts to call broadcasts.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCallCancelReceiver)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCallReceiver)
        super.onDestroy()
    }

    /**
     * With the timeline menu open, the first back press only closes the menu.
     */
    override fun onBackPressed() {
        if (binding.fabTimelineMenu.isExpanded) {
            binding.fabTimelineMenu.collapse()
            return
        }

        super.onBackPressed()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }


    /**
     * Opens account settings with no transition animation; other items fall through to false.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_main -> {
                startActivity(AccountSettingActivity.createIntent(this))
                overridePendingTransition(0, 0)
                true
            }
            else -> false
        }
    }

    /**
     * Only RESULT_OK results are handled. A posting screen that finished OK refreshes every
     * TimelineFragment held by the fragment manager, but only while the timeline page (index 1) is
     * current.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    REQUEST_PERMISSION_SETTING -> checkPermissions()
                    REQUEST_PULL_REFRESH -> {
                        if (binding.viewPager.currentItem == 1) {
                            val fragmentManager = this@HomeActivity.supportFragmentManager
                            fragmentManager.fragments.forEach {
                                if (it is TimelineFragment) {
                                    it.refreshTimelineAfterPost()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The request code is not checked. An empty grantResults array leaves isAllGranted true, so it
     * is treated like full consent and opens the call if a token is stored.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        var isAllGranted = true

        // 許可されているかの確認
        for (result in grantResults) {
            isAllGranted = isAllGranted && (result == PackageManager.PERMISSION_GRANTED)
        }
        if (isAllGranted) {
            if (PreferenceUtils.getCallDataToken().isNotEmpty()) {
                showOpenTok()
            }
        } else {
            // Only the first denied permission decides whether to send the user to the settings
            // screen.
            permissionDenied(permissions[grantResults.indexOfFirst { it != PackageManager.PERMISSION_GRANTED }])
        }
    }

    /**
     * The home button's action depends on the page: 0 opens friend requests, 1 expands the post
     * menu, 2 creates a group channel. Both post screens are started with REQUEST_PULL_REFRESH so
     * onActivityResult can refresh the timeline.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.mask -> {
                binding.fabTimelineMenu.collapse()
            }
            R.id.fab_home -> {
                when (binding.viewPager.currentItem) {
                    0 -> {
                        friendRequest()
                    }
                    1 -> {
                        binding.fabTimelineMenu.expand()
                    }
                    2 -> {
                        createGroupChannel()
                    }
                }
            }
            R.id.fab_timeline_photo -> {
                val intent = PhotoArticlePostActivity.createIntent(this)
                overridePendingTransition(android.R.anim.fade_in, 0)
                startActivityForResult(intent, REQUEST_PULL_REFRESH)
            }
            R.id.fab_timeline_article -> {
                val intent = ArticlePostActivity.createIntent(this)
                overridePendingTransition(android.R.anim.fade_in, 0)
                startActivityForResult(intent, REQUEST_PULL_REFRESH)
            }
        }
    }

    /**
     * Always returns true so the tapped item is shown as selected. Navigation order differs from
     * page order, so timeline maps to 1 and channels to 2.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean = true.also {
        when (item.itemId) {
            R.id.navigation_friend_list -> {
                binding.viewPager.setCurrentItem(0, false)
            }
            R.id.navigation_channel_list -> {
                binding.viewPager.setCurrentItem(2, false)
            }
            R.id.navigation_timeline -> {
                binding.viewPager.setCurrentItem(1, false)
            }
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }

    /**
     * Keeps navigation selection, toolbar title and button icon in line with the page. It stores
     * the position, which initView restores on the next launch, and brings the button back in case
     * it was hidden.
     */
    override fun onPageSelected(position: Int) {
        when (position) {
            0 -> {
                binding.homeNavigation.selectedItemId = R.id.navigation_friend_list
                supportActionBar?.setTitle(R.string.friend_list)
                binding.fabHome.setIcon(R.drawable.fab_friend_add)
            }
            1 -> {
                binding.homeNavigation.selectedItemId = R.id.navigation_timeline
                supportActionBar?.setTitle(R.string.tab_timeline)
                binding.fabHome.setIcon(R.drawable.fab_timeline_post)
            }
            2 -> {
                binding.homeNavigation.selectedItemId = R.id.navigation_channel_list
                supportActionBar?.setTitle(R.string.joined_channels)
                binding.fabHome.setIcon(R.drawable.fab_channel_add)
            }
        }
        PreferenceUtils.setCurrentTabPosition(position)
        showFab()
    }

    /**
     * Slides the button back to fabBaseY over 400 ms with a decelerating curve; any old view
     * animation is reset first so it cannot fight the property animation.
     */
    fun showFab() {
        if (isShowAnimating) return

        binding.fabHome.animation?.reset()

        binding.fabHome
                .animate()
                .translationY(fabBaseY)
                .setDuration(400)
                .setInterpolator(DecelerateInterpolator(2.0f))
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(p0: Animator?) {
                    }

                    override fun onAnimationEnd(p0: Animator?) {
                        isShowAnimating = false
                    }

                    override fun onAnimationCancel(p0: Animator?) {
                        isShowAnimating = false
                    }

                    override fun onAnimationStart(p0: Animator?) {
                        isShowAnimating = true
                    }

                })
                .start()
    }

    /**
     * Moves the button down by the full display height, which puts it below the screen, over 300
     * ms with a strongly accelerating curve.
     */
    fun hideFab() {
        if (isHideAnimating) return

        val size = Point()
        @Suppress("DEPRECATION")
        window.windowManager.defaultDisplay.getSize(size)

        binding.fabHome.animation?.reset()

        binding.fabHome
                .animate()
                .translationY(size.y.toFloat())
                .setDuration(300)
                .setInterpolator(AccelerateInterpolator(4.0f))
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(p0: Animator?) {
                    }

                    override fun onAnimationEnd(p0: Animator?) {
                        isHideAnimating = false
                    }

                    override fun onAnimationCancel(p0: Animator?) {
                        isHideAnimating = false
                    }

                    override fun onAnimationStart(p0: Animator?) {
                        isHideAnimating = true
                    }
                })
                .start()
    }

    /**
     * Builds the screen. The sticker preload starts before any view setup because it only needs
     * network access.
     */
    private fun initView() {
        preloadSticker()

        setSupportActionBar(binding.toolbarMain)

        supportActionBar?.setTitle(R.string.friend_list)

        binding.viewPager.addOnPageChangeListener(this)
        binding.viewPager.adapter = HomeFragmentPagerAdapter(supportFragmentManager)
        binding.viewPager.setCurrentItem(PreferenceUtils.getCurrentTabPosition(), false)
        // With three pages, a limit of 2 keeps every page alive from any position: from page 0,
        // pages 1 and 2 both stay attached.
        binding.viewPager.offscreenPageLimit = 2

        binding.homeNavigation.setOnNavigationItemSelectedListener(this)
        // The listener is already set, so choosing the item here also calls
        // onNavigationItemSelected, which selects the same restored page again.
        when (binding.viewPager.currentItem) {
            0 -> {
                binding.homeNavigation.selectedItemId = R.id.navigation_friend_list
            }
            1 -> {
                binding.homeNavigation.selectedItemId = R.id.navigation_timeline
            }
            2 -> {
                binding.homeNavigation.selectedItemId = R.id.navigation_channel_list
            }
        }

        fabBaseY = binding.fabHome.y

        binding.mask.setOnClickListener(this)
        binding.fabHome.setOnClickListener(this)
        binding.fabTimelinePhoto.setOnClickListener(this)
        binding.fabTimelineArticle.setOnClickListener(this)

        // The library's inner expand button is looked up by its id and given a disabled colour.
        val fabExpandButton: AddFloatingActionButton = binding.fabTimelineMenu.findViewById(R.id.fab_expand_menu_button)!!
        fabExpandButton.colorDisabled = ContextCompat.getColor(this, R.color.colorPrimary)
        // Collapsing fades the mask out (320 ms) and the menu out (270 ms, disabled meanwhile and
        // re-enabled once gone), then fades the home button back in and enables it at the end.
        // Expanding shows the mask and menu and hides and disables the home button, so only the
        // mask or back can close the menu.
        binding.fabTimelineMenu.setOnFloatingActionsMenuUpdateListener(object : FloatingActionsMenu.OnFloatingActionsMenuUpdateListener {
            override fun onMenuCollapsed() {
                binding.mask.animate()
                        .alpha(0.0f)
                        .setDuration(320)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .withEndAction { binding.mask.visibility = View.GONE }
                        .start()

                binding.fabTimelineMenu.isEnabled = false
                binding.fabTimelineMenu.animate()
                        .alpha(0.0f)
                        .setDuration(270)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .withEndAction {
                            binding.fabTimelineMenu.visibility = View.GONE
                            binding.fabTimelineMenu.isEnabled = true
                        }
                        .start()

                binding.fabHome.visibility = View.VISIBLE
                binding.fabHome.alpha = 0.0f
                binding.fabHome.animate()
                        .alpha(1.0f)
                        .setDuration(320)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .withEndAction { binding.fabHome.isEnabled = true }
                        .start()
            }

            override fun onMenuExpanded() {
                binding.mask.visibility = View.VISIBLE
                binding.mask.alpha = 0.0f
                binding.mask.animate()
                        .alpha(1.0f)
                        .setDuration(320)
                        .setInterpolator(AccelerateDecelerateInterpolator())
                        .start()

                binding.fabTimelineMenu.alpha = 1.0f
                binding.fabTimelineMenu.visibility = View.VISIBLE

                binding.fabHome.visibility = View.GONE
                binding.fabHome.isEnabled = false
            }
        })
    }

    /**
     * Three outcomes after the async lookup: an open-chat launch opens the chat; a pending call
     * with notification ids and no block shows the dialog; a block denies the call. With no
     * notification ids and no block nothing happens, and a lookup error is only printed.
     */
    private fun fetchChannel(channelUrl: String) {
        GroupChannel.getChannel(channelUrl, object : GroupChannel.GroupChannelGetHandler {
            override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
                if (e != null) {
                    e.printStackTrace()
                } else {
                    var isBlock = false
                    var name = ""

                    // In a one-to-one channel this picks the single other member. With more
                    // members the last non-self member in the list wins, and isBlock reflects only
                    // that member.
                    channel!!.members.forEach {
                        if (it.userId != PreferenceUtils.getUserId()) {
                            callUserId = it.userId
                            name = it.nickname
                            isBlock = it.isBlockingMe || it.isBlockedByMe
                        }
                    }

                    // The extra is removed before opening, so later fetches from onResume or the
                    // call receiver do not open the chat again.
                    if (intent.getBooleanExtra(EXTRA_IS_TO_CHANNEL, false)) {
                        intent.removeExtra(EXTRA_IS_TO_CHANNEL)

                        // Direct messages are titled with the other member's nickname; other
                        // channel types use the channel name.
                        if (channel.customType != "DIRECT_MESSAGE") {
                            name = channel.name
                        }

                        val intent = GroupChannelActivity.createIntent(this@HomeActivity, name, channel.customType, channelUrl)
                        startActivity(intent)
                        return
                    }

                    val callNotificationIds = PreferenceUtils.getCallNotificationIds()

                    if (callNotificationIds.isNotEmpty()) {
                        if (!isBlock) {
                            showCallDialog(callUserId, name)
                            return
                        }
                    }

                    // Blocked in either direction: the call is denied on the server and stored
                    // call data is removed whether the request succeeds or fails.
                    if (isBlock) {
                        callDialog = null
                        PushClient(this@HomeActivity).callDeny(arrayListOf(callUserId), PreferenceUtils.getCallDataChannelUrl())
                                .subscribe(Consumer {
                                    PreferenceUtils.removeCallData()
                                }, Consumer {
                                    PreferenceUtils.removeCallData()
                                })
                        // removeCallNotification also calls removeCallData, so local call data is
                        // cleared here before the deny request returns.
                        removeCallNotification()
                    }
                }
            }
        })
    }

    private fun friendRequest() {
        startActivity(Intent(this, FriendRequestActivity::class.java))
    }

    private fun createGroupChannel() {
        startActivity(NewGroupChannelActivity.createIntent(this))
    }

    /**
     * Any version dialog already shown is dismissed before the result is judged, so repeated
     * onResume calls do not stack dialogs. A required update wins over an optional one. The
     * optional one appears only when the latest version differs from the one last stored through
     * either button, and errors are ignored.
     */
    private fun checkVersionCode() {
        ApiClient(this).versions("SPGK".toLowerCase(), "release")
                .subscribe(Consumer {
                    if (versionCheckDialog != null) {
                        versionCheckDialog!!.dismiss()
                    }
                    val checkVersion = CheckVersion(it)
                    when {
                        checkVersion.isMustUpdate -> showMustUpdateDialog()
                        checkVersion.isLatestUpdate -> {
                            if (checkVersion.latestVersion != PreferenceUtils.getLatestVersion("1.4.0")) {
                                showUpdateDialog(checkVersion.latestVersion)
                            }
                        }
                    }
                }, Consumer {
                })
    }

    /**
     * Cannot be cancelled by back or outside taps, so the user must pick a button; both buttons
     * store the version so the same prompt is not repeated.
     */
    private fun showUpdateDialog(version: String) {
        versionCheckDialog = MaterialDialog.Builder(this)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .content(R.string.dialog_must_update_message)
                .positiveText(R.string.dialog_must_update_button)
                .negativeText(R.string.dialog_latest_update_button)
                .onPositive { _, _ ->
                    PreferenceUtils.setLatestVersion(version)
                    showAppPage()
                    versionCheckDialog?.dismiss()
                }.onNegative { _, _ ->
                    PreferenceUtils.setLatestVersion(version)
                    versionCheckDialog?.dismiss()
                }.show()
    }

    /**
     * Has no negative button and autoDismiss is off, so it stays up after the app page opens; the
     * next onResume dismisses it and runs the check again.
     */
    private fun showMustUpdateDialog() {
        versionCheckDialog = MaterialDialog.Builder(this)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .autoDismiss(false)
                .content(R.string.dialog_must_update_message)
                .positiveText(R.string.dialog_must_update_button)
                .onPositive { _, _ ->
                    showAppPage()
                }.show()
    }

    /**
     * Collects every other app that can view the URI as a chooser target, each pinned to its
     * package name, and leaves out this app itself.
     */
    private fun showAppPage() {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.beeet_uri)))
        val otherIntents = arrayListOf<Intent>()

        val pkgs = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)

        for (info in pkgs) {
            val otherIntent = Intent(intent)
            if (packageName != info.activityInfo.packageName) {
                otherIntent.`package` = info.activityInfo.packageName
                otherIntents.add(otherIntent)
            }
        }
        val selectAppliIntent = Intent.createChooser(intent, "ブラウザで開く")
        selectAppliIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, otherIntents.toTypedArray())

        startActivity(selectAppliIntent)
    }

    /**
     * A null ID does nothing and an empty one is only logged; otherwise the ID is sent to the
     * server, and either result is only logged.
     */
    private fun registerJpush() {
        val registrationID = JPushInterface.getRegistrationID(this)
        if (registrationID != null) {
            if (registrationID.isEmpty()) {
                Logger.d("HOME", "registrationID BeeeT null")
                return
            }
            ApiClient(this).register(registrationID)
                    .subscribe(Consumer {
                        Logger.d("HOME", "registrationID BeeeT success")
                    }, Consumer {
                        Logger.d("HOME", "registrationID BeeeT failed" + it.message)
                    })
        }
    }

    /**
     * Expects a stickers object keyed by type name and a sticker_meta array whose entries carry
     * name, icon and order. Any JSONException while reading the response aborts the whole preload,
     * so no image is preloaded.
     */
    private fun preloadSticker() {
        ApiClient(this).fetchStickers()
                .subscribe(Consumer { response ->
                    try {
                        val stickers = response.getJSONObject("stickers")
                        val responseData = ArrayList<JSONObject>()
                        for (i in 0 until response.getJSONArray("sticker_meta").length()) {
                            responseData.add((response.getJSONArray("sticker_meta").getJSONObject(i)))
                        }

                        // ソート
                        Collections.sort(responseData, object: Comparator<JSONObject>{
                            // Sorts by ascending order, e.g. orders 3 and 1 give 3 - 1 = 2,
                            // placing the first entry after the second; an entry missing order
                            // makes the comparison return 1.
                            override fun compare(p0: JSONObject?, p1: JSONObject?): Int = try {
                                val order1 = p0?.getInt("order") ?: 0
                                val order2 = p1?.getInt("order") ?: 0
                                order1 - order2
                            } catch(e: JSONException) {
                                e.printStackTrace()
                                1
                            }
                        })

                        val imageUrls = ArrayList<String>()

                        // For each type in sorted order, the URLs of all its stickers are added,
                        // followed by its icon.
                        responseData.forEach { sticker ->
                            if (sticker == null || sticker.length() == 0) {
                                return@forEach
                            }

                            val stickerTypeName = sticker.getString("name")
                            val stickerList = stickers.getJSONArray(stickerTypeName)
                            for (i in 0 until stickerList.length()) {
                                val stickerObject = stickers.getJSONArray(stickerTypeName)[i] as JSONObject
                                imageUrls.add(stickerObject.getString("url"))
                            }
                            imageUrls.add(sticker.getString("icon"))
                        }

                        runOnUiThread { ImageUtils.preloadImages(this, imageUrls) }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                }, Consumer {
                    it.printStackTrace()
                })
    }

    /**
     * The dialog stays open after OK because autoDismiss is off; showOpenTok dismisses it once
     * permissions are settled.
     */
    private fun showCallDialog(userId: String, userName: String) {
        if (callDialog != null) {
            if (callDialog!!.isShowing) {
                callDialog!!.dismiss()
                callDialog = null
            }
        }

        // The title depends on the stored video flag; the caller's name is put into the string.
        val title = if (PreferenceUtils.getCallDataIsVideo()) getString(R.string.video_call_dialog_title, userName) else getString(R.string.voice_call_dialog_title, userName)

        callDialog = MaterialDialog.Builder(this)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .autoDismiss(false)
                .title(title)
                .content(R.string.call_dialog_message)
                .positiveText("OK")
                .negativeText("NG")
                .onPositive { _, _ ->
                    checkPermissions()
                }
                .onNegative { dialog, _ ->
                    dialog.getActionButton(DialogAction.NEGATIVE).isEnabled = false

                    // The negative button is disabled first so a second tap cannot send another
                    // deny; the dialog closes when the request ends, whether it succeeds or fails.
                    callDialog = null

                    PushClient(this@HomeActivity).callDeny(arrayListOf(userId), PreferenceUtils.getCallDataChannelUrl())
                            .subscribe(Consumer {
                                dialog.dismiss()
                            }, Consumer {
                                dialog.dismiss()
                            })
                    removeCallNotification()
                    // The version check skipped in onResume while the call was pending is run now.
                    checkVersionCode()
                }
                .show()
    }

    /**
     * Reads every call value from PreferenceUtils before removeCallNotification, which deletes the
     * stored call data.
     */
    private fun showOpenTok() {
        if (callDialog != null) {
            callDialog!!.dismiss()
        }
        callDialog = null
        val intent = OpenTokActivity.createReceivingIntent(
                this,
                PreferenceUtils.getCallDataSessionId(),
                PreferenceUtils.getCallDataToken(),
                PreferenceUtils.getCallDataChannelUrl(),
                PreferenceUtils.getCallDataIsVideo(),
                callUserId
        )
        startActivity(intent)
        removeCallNotification()
    }

    /**
     * Cancels each stored call notification after converting its id with toInt(). A null id list
     * returns early, and in that case the call data is kept.
     */
    private fun removeCallNotification() {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val callNotificationIds = PreferenceUtils.getCallNotificationIds() ?: return

        callNotificationIds.forEach {
            manager.cancel(it.toInt())
        }
        PreferenceUtils.removeCallData()
    }

    /**
     * 通話パーミッションの許可を求める。
     */
    private fun checkPermissions() {
        // Requests only the permissions that are not yet granted. Before API 23 there is no
        // runtime request, so the first missing permission goes straight to permissionDenied; with
        // none missing the call opens at once.
        val perms = arrayListOf(
                Manifest.permission.INTERNET,
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS
        )
        val permissionDeniedList = ArrayList<String>()
        for (permission in perms) {
            val permissionCheck = checkCallingOrSelfPermission(permission)
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                permissionDeniedList.add(permission)
            }
        }
        if (0 < permissionDeniedList.size) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val permissions = permissionDeniedList.toTypedArray()
                requestPermissions(permissions, RC_VIDEO_APP_PERM)
            } else {
                permissionDenied(permissionDeniedList[0])
            }
        } else {
            showOpenTok()
        }
    }

    /**
     * Always shows the snackbar. From API 23 on, a false rationale answer opens this app's system
     * settings page, and an OK return there runs checkPermissions again.
     */
    private fun permissionDenied(permission: String) {
        Snackbar.make(binding.viewPager, "Permission denied.", Snackbar.LENGTH_LONG).show()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!this@HomeActivity.shouldShowRequestPermissionRationale(permission)) {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", packageName, null)
                startActivityForResult(intent, REQUEST_PERMISSION_SETTING)
            }
        }
    }

    /**
     * The three request codes 1, 2 and 10 are distinct so onActivityResult and the permission
     * callback can tell their sources apart.
     */
    companion object {
        private val REQUEST_PERMISSION_SETTING = 2
        private val RC_VIDEO_APP_PERM = 1
        private val REQUEST_PULL_REFRESH = 10

        private val EXTRA_IS_TO_CHANNEL = "EXTRA_IS_TO_CHANNEL"
        private val EXTRA_CALL_DATA_SESSION_ID = "EXTRA_CALL_DATA_SESSION_ID"
        private val EXTRA_CALL_DATA_TOKEN = "EXTRA_CALL_DATA_TOKEN"
        private val EXTRA_CALL_DATA_CHANNEL_URL = "EXTRA_CALL_DATA_CHANNEL_URL"
        private val EXTRA_CALL_DATA_IS_VIDEO = "EXTRA_CALL_DATA_IS_VIDEO"

        /**
         * Puts session, token, channel URL and video flag into extras under their own keys.
         */
        @JvmStatic
        fun createIntent(context: Context,
                         sessionId: String,
                         token: String,
                         channelUrl: String,
                         isVideo: Boolean): Intent {
            val intent = Intent(context, HomeActivity::class.java)
            intent.putExtra(EXTRA_CALL_DATA_SESSION_ID, sessionId)
            intent.putExtra(EXTRA_CALL_DATA_TOKEN, token)
            intent.putExtra(EXTRA_CALL_DATA_CHANNEL_URL, channelUrl)
            intent.putExtra(EXTRA_CALL_DATA_IS_VIDEO, isVideo)
            return intent
        }

        @JvmStatic
        fun createIntent(context: Context): Intent {
            return Intent(context, HomeActivity::class.java)
        }

        /**
         * Sets both extras that onCreate reads; the channel URL is dereferenced with !! there, so
         * it must be present.
         */
        @JvmStatic
        fun createToChannelIntent(context: Context, channelUrl: String): Intent {
            val intent = Intent(context, HomeActivity::class.java)
            intent.putExtra(EXTRA_IS_TO_CHANNEL, true)
            intent.putExtra(EXTRA_CALL_DATA_CHANNEL_URL, channelUrl)
            return intent
        }
    }
}
