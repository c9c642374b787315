/*
 * Shows the signed-in user's group channels in a scrolling list that is fed by a sync manager
 * channel collection. A tap opens a channel and a long press opens an options dialog. Each refresh
 * clears the adapter map, discards the old collection and builds a new one from a my-group-channel
 * query limited to 20. That collection's handler turns insert, update, move, remove and clear
 * events into adapter calls on the UI thread. Refreshes are triggered by an empty list or an
 * application flag on resume, by swipe-to-refresh, by reconnecting with an empty list, and after a
 * channel is hidden or marked deleted; reaching the last row fetches more into the same
 * collection.
 */
package com.jaldenor.keep.home.interfaces

import android.graphics.Bitmap
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.google.android.material.snackbar.Snackbar
import com.jaldenor.keep.R
import com.jaldenor.keep.common.ApiClient
import com.jaldenor.keep.databinding.FragmentGroupChannelListBinding
import com.jaldenor.keep.extension.isDirectMessage
import com.jaldenor.keep.extension.name
import com.jaldenor.keep.groupchannel.interfaces.GroupChannelActivity
import com.jaldenor.keep.home.BaseApplication
import com.jaldenor.keep.home.ConnectionManager
import com.jaldenor.keep.utils.ImageUtils
import com.jaldenor.keep.utils.PreferenceUtils
import com.jaldenor.keep.utils.SyncManagerUtils
import com.jaldenor.keep.view.MultiImageView
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException
import com.sendbird.android.UserMessage
import com.sendbird.syncmanager.ChannelCollection
import com.sendbird.syncmanager.ChannelEventAction
import com.sendbird.syncmanager.SendBirdCacheCleaner
import com.sendbird.syncmanager.SendBirdSyncManager
import com.sendbird.syncmanager.handler.ChannelCollectionHandler
import com.sendbird.syncmanager.handler.CompletionHandler

import io.reactivex.functions.BiConsumer

import org.json.JSONObject

/**
 * Serves as the adapter's click listener: a tap opens the channel screen and a long press opens
 * the options dialog for that channel.
 */
class GroupChannelListFragment : Fragment(), GroupChannelListAdapter.OnItemClickListener {
    private lateinit var binding: FragmentGroupChannelListBinding
    /**
     * Created in initView only when a context is available; onResume, onConnected, the options
     * dialog and the event handler all read it, so it must exist before any of them runs.
     */
    private lateinit var channelListAdapter: GroupChannelListAdapter
    /**
     * Replaced by refreshChannelList on every refresh and null until the first one, so the
     * scroll-to-end fetch does nothing before then.
     */
    private var channelCollection: ChannelCollection? = null


    /**
     * Holds the dialog icon bitmaps keyed by avatar slot and is shared by every Glide target from
     * createResource; it is cleared each time the options dialog opens.
     */
    private val channelBitmapSparseArray = SparseArray<Bitmap>()

    /**
     * Added in onResume and removed in onPause, so the floating button reacts to scrolling only
     * while the fragment is resumed; a dy of zero changes nothing.
     */
    private val scrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            if (dy > 0) {
                // Scrolling down
                (activity as? HomeActivity)?.hideFab()
            } else if (dy < 0) {
                // Scrolling up
                (activity as? HomeActivity)?.showFab()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_group_channel_list, container, false)

        // Asks the framework to keep this fragment instance across configuration changes of the
        // host activity instead of recreating it.
        retainInstance = true

        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()

        val userId = PreferenceUtils.getUserId()
        // The completion does not check e, so the application flag is set and the connection
        // handler is registered even when setup reports an error.
        SyncManagerUtils.setup(context, userId, object : CompletionHandler {
            override fun onCompleted(e: SendBirdException?) {
                (activity?.application as? BaseApplication)?.setSyncManagerSetup(true)

                // Registered on the UI thread after the sync manager setup completes, unless the
                // view is already gone; onDestroyView removes it with the same id.
                activity?.runOnUiThread { if (view != null) ConnectionManager.addConnectionManagementHandler(CONNECTION_HANDLER_ID, object : ConnectionManager.ConnectionManagementHandler {
                    // Reconnecting reloads only when the adapter holds no channel, so a populated
                    // list is left as it is.
                    override fun onConnected(reconnect: Boolean) {
                        // Clear cache and reload if the list is empty
                        if (channelListAdapter.firstChannel() == null) {
                            SendBirdCacheCleaner.clearGroupChannelCache(context)
                            refresh()
                        }
                    }
                }) }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Defaults to false when the application is not a BaseApplication; refresh resets the
        // flag, so it forces only one reload.
        val shouldRefresh = (activity?.application as? BaseApplication)?.shouldGroupChannelRefresh ?: false
        if (channelListAdapter.firstChannel() == null || shouldRefresh) {
            SendBirdCacheCleaner.clearGroupChannelCache(context)
            refresh()
        }
        binding.recyclerGroupChannelList.addOnScrollListener(scrollListener)
    }

    override fun onPause() {
        binding.recyclerGroupChannelList.removeOnScrollListener(scrollListener)
        super.onPause()
    }

    override fun onDestroyView() {
        // Uses the same id as the registration in onViewCreated, so the handler added there is the
        // one removed here.
        ConnectionManager.removeConnectionManagementHandler(CONNECTION_HANDLER_ID)

        // The handler is detached before remove, so no further channel events are routed to this
        // fragment's views once they are gone.
        channelCollection?.collectionHandler = null
        channelCollection?.remove()

        super.onDestroyView()
    }

    override fun onItemClick(channel: GroupChannel) {
        // Passes the name from the imported name() extension, together with the custom type and
        // URL, to the channel screen.
        enterGroupChannel(channel.name(), channel.customType, channel.url)
    }

    override fun onItemLongClick(channel: GroupChannel) {
        showChannelOptionsDialog(channel)
    }

    private fun initView() {
        context?.let { context ->
            channelListAdapter = GroupChannelListAdapter(context, this)

            binding.recyclerGroupChannelList.let {
                it.layoutManager = LinearLayoutManager(context)
                it.adapter = channelListAdapter

                val dividerItemDecoration = DividerItemDecoration(it.context, DividerItemDecoration.VERTICAL)
                ContextCompat.getDrawable(context, R.drawable.list_divider)?.let { drawable ->
                    dividerItemDecoration.setDrawable(drawable)
                }
                it.addItemDecoration(dividerItemDecoration)

                // Automatically load next channels when last channel is visible.
                it.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            val layoutManager = recyclerView.layoutManager as? LinearLayoutManager
                            // With 20 rows, the fetch fires when row 19 is the last one visible.
                            // On an empty list both sides are -1 (no visible position), so it
                            // fires as well.
                            if (layoutManager?.findLastVisibleItemPosition() == channelListAdapter.itemCount - 1) {
                                // The completion here only stops the spinner; the channels
                                // themselves reach the adapter through mChannelCollectionHandler.
                                channelCollection?.fetch(object : CompletionHandler {
                                    override fun onCompleted(e: SendBirdException?) {
                                        activity?.runOnUiThread {
                                            if (binding.swipeLayoutGroupChannelList.isRefreshing) {
                                                binding.swipeLayoutGroupChannelList.isRefreshing = false
                                            }
                                        }
                                    }
                                })
                            }
                        }
                    }
                })
            }
            binding.swipeLayoutGroupChannelList.let {
                it.setColorSchemeResources(R.color.colorAccent)
                it.setOnRefreshListener {
                    // The spinner is turned off again by the fetch completion in
                    // refreshChannelList or by the first channel event, whichever comes first.
                    it.isRefreshing = true
                    SendBirdCacheCleaner.clearGroupChannelCache(this@GroupChannelListFragment.context)
                    refresh()
                }
            }
        }
    }

    private fun showChannelOptionsDialog(channel: GroupChannel) {
        context?.let { context ->
            val dialog = MaterialDialog.Builder(context)
                .customView(R.layout.dialog_channel_menu, false)
                .build()
            dialog.show()
            // customView is read after show(); the non-null assertion relies on the custom view
            // set on the builder above.
            val dialogView = dialog.customView!!

            val channelIcon = dialogView.findViewById<MultiImageView>(R.id.image_view_dialog_icon)
            val channelName = dialogView.findViewById<TextView>(R.id.text_view_channel_name)
            val notificationLayout = dialogView.findViewById<LinearLayout>(R.id.linear_layout_notification)
            val notificationIcon = dialogView.findViewById<ImageView>(R.id.image_view_notification)
            val notificationText = dialogView.findViewById<TextView>(R.id.text_view_notification)
            val hideChannelLayout = dialogView.findViewById<LinearLayout>(R.id.linear_layout_dialog_hide)
            val deleteChannelLayout = dialogView.findViewById<LinearLayout>(R.id.linear_layout_dialog_delete)

            // 1on1 channel의 경우 다른 멤버 이미지, 이름 로드
            // group channel의 경우 이름이 별도로 있으면 이름으로 표시
            val channelMembers = channel.members
            // Sets the number of avatar slots: 1 for a direct message, otherwise the member count
            // capped at 4. For example, 6 members give 4, 3 members give 3 and 0 members give 0.
            val iconSquareSize = when {
                channel.isDirectMessage -> 1
                channelMembers.size < DEFAULT_ICON_SQUARE_SIZE_THRESHOLD -> channelMembers.size
                else -> DEFAULT_ICON_SQUARE_SIZE_THRESHOLD
            }

            // Clearing is required because each target compares the array size to iconSquareSize,
            // and stale bitmaps from an earlier dialog would reach the count too early.
            channelBitmapSparseArray.clear()

            if (channel.isDirectMessage) {
                // Only the first member whose id differs from the stored user id is shown. If
                // there is none, no image loads and the name text keeps its layout value.
                channelMembers.firstOrNull { it.userId != PreferenceUtils.getUserId() }?.let { otherMember ->
                    val resource = createResource(0, iconSquareSize, channelIcon)
                    ImageUtils.loadImageToTarget(context, otherMember.profileUrl, resource)
                    channelName.text = otherMember.nickname
                }
            } else {
                // Loads members 0 to iconSquareSize-1 in list order. With no members the loop body
                // never runs, so the channel name is never set.
                for (i in 0 until iconSquareSize) {
                    val resource = createResource(i, iconSquareSize, channelIcon)
                    ImageUtils.loadImageToTarget(context, channelMembers[i].profileUrl, resource)
                    if (channel.name.isNotEmpty()) {
                        channelName.text = channel.name
                    }
                }
            }

            val client = ApiClient(context)

            // 채널 알림 설정값 가져와서 분기 처리
            if (PreferenceUtils.getNotificationEnabled(channel.url)) {
                notificationIcon.setImageResource(R.drawable.notification)
                notificationText.text = context.getString(R.string.notification_on)
            } else {
                notificationIcon.setImageResource(R.drawable.icon_notification_off)
                notificationText.text = context.getString(R.string.notification_off)
            }
            // The server is sent the opposite of the stored value. Only on success is the stored
            // value flipped and the dialog closed; on error both stay as they were. The icon and
            // text are not redrawn here, only when the dialog next opens.
            notificationLayout.setOnClickListener { view ->
                client.updateNotificationSetting(channel.url, !PreferenceUtils.getNotificationEnabled(channel.url))
                    .subscribe(BiConsumer<JSONObject, Throwable> { _, err ->
                        err?.printStackTrace()
                            ?: run {
                                PreferenceUtils.setNotificationEnabled(channel.url, !PreferenceUtils.getNotificationEnabled(channel.url))
                                dialog.dismiss()
                            }
                    })
            }
            // The first argument is false here and true in the delete option below, and the paths
            // are otherwise alike. On success the cache is cleared, the channel is removed from
            // the adapter at once, the list reloads and the dialog closes. On error only the stack
            // trace is printed.
            hideChannelLayout.setOnClickListener { view ->
                channel.hide(false, true, object : GroupChannel.GroupChannelHideHandler {
                    override fun onResult(e: SendBirdException?) {
                        if (e != null) {
                            e.printStackTrace()
                        } else {
                            SendBirdSyncManager.getInstance().clearCache()
                            channelListAdapter.removeChannels(listOf(channel))
                            refresh()
                            dialog.dismiss()
                        }
                    }
                })
            }
            deleteChannelLayout.setOnClickListener { view ->
                channel.hide(true, true, object : GroupChannel.GroupChannelHideHandler {
                    override fun onResult(e: SendBirdException?) {
                        if (e != null) {
                            e.printStackTrace()
                        } else {
                            SendBirdSyncManager.getInstance().clearCache()
                            channelListAdapter.removeChannels(listOf(channel))
                            refresh()
                            dialog.dismiss()
                        }
                    }
                })
            }
        }
    }

    private fun enterGroupChannel(channelName: String, channelType: String, channelUrl: String) {
        context?.let { startActivity(GroupChannelActivity.createIntent(it, channelName, channelType, channelUrl)) }
    }

    private val mChannelCollectionHandler = object : ChannelCollectionHandler {
        override fun onChannelEvent(collection: ChannelCollection, channels: List<GroupChannel>, action: ChannelEventAction?) {
            activity?.runOnUiThread {
                // Every event stops the swipe spinner first, so it also ends a refresh whose fetch
                // completion has not arrived yet.
                if (binding.swipeLayoutGroupChannelList.isRefreshing) {
                    binding.swipeLayoutGroupChannelList.isRefreshing = false
                }

                // INSERT removes the channels before inserting them in the query's order, so a
                // channel already listed is not shown twice. INSERT, UPDATE and MOVE skip the
                // whole batch when any channel in it is marked deleted, since that path reloads
                // the list. A null action matches no branch.
                when (action) {
                    ChannelEventAction.INSERT -> {
                        if (!refreshIfChannelDeleted(channels)) {
                            channelListAdapter.removeChannels(channels)
                            channelListAdapter.insertChannels(channels, collection.query.order)
                        }
                    }
                    ChannelEventAction.UPDATE -> {
                        if (!refreshIfChannelDeleted(channels)) {
                            channelListAdapter.updateChannels(channels)
                        }
                    }
                    ChannelEventAction.MOVE -> {
                        if (!refreshIfChannelDeleted(channels)) {
                            channelListAdapter.moveChannels(channels, collection.query.order)
                        }
                    }
                    ChannelEventAction.REMOVE ->
                        channelListAdapter.removeChannels(channels)
                    ChannelEventAction.CLEAR ->
                        channelListAdapter.clearChannelList()
                }
            }
        }
    }

    /**
     * Returns true as soon as a hide request has been sent for any channel whose last user message
     * carries the data "channel_deleted", without waiting for the result. Each hide callback
     * removes that channel and reloads the list even when hiding failed. A null or non-user last
     * message never matches.
     */
    private fun refreshIfChannelDeleted(channels: List<GroupChannel>): Boolean {
        var isAnyChannelHidden = false
        channels.forEach {
            val lastMessage = it.lastMessage as? UserMessage
            if (lastMessage?.data == "channel_deleted") {
                it.hide(true, true, object : GroupChannel.GroupChannelHideHandler {
                    override fun onResult(e: SendBirdException?) {
                        if (e != null) {
                            e.printStackTrace()
                        }
                        channelListAdapter.removeChannels(listOf(it))
                        refresh()
                    }
                })
                isAnyChannelHidden = true
            }
        }

        if(isAnyChannelHidden) {
            // Called once per batch, after all hide requests are issued, rather than once for each
            // channel.
            SendBirdSyncManager.getInstance().clearCache()
        }
        return isAnyChannelHidden
    }

    /**
     * Resets the application flag read in onResume and clears the adapter's map before building a
     * new collection.
     */
    private fun refresh() {
        (activity?.application as? BaseApplication)?.shouldGroupChannelRefresh = false
        channelListAdapter.clearMap()
        refreshChannelList(CHANNEL_LIST_LIMIT)
    }

    private fun refreshChannelList(numChannels: Int) {
        // The previous collection is discarded so that only the newest query feeds the adapter.
        channelCollection?.remove()
        channelCollection?.collectionHandler = null

        val channelQuery = GroupChannel.createMyGroupChannelListQuery()
        channelQuery.limit = numChannels
        channelCollection = ChannelCollection(channelQuery)
        // The handler is attached before fetch, so events from this first load reach the adapter.
        channelCollection?.let { it.collectionHandler = mChannelCollectionHandler }
        channelCollection?.fetch(object : CompletionHandler {
            override fun onCompleted(e: SendBirdException?) {
                activity?.runOnUiThread {
                    // On error a Snackbar shows a generic message and the spinner stops;
                    // return@runOnUiThread leaves only this lambda.
                    e?.let {
                        e.printStackTrace()
                        Snackbar.make(binding.root, context?.getString(R.string.unknown_error) ?: "", Snackbar.LENGTH_SHORT).show()
                        binding.swipeLayoutGroupChannelList.isRefreshing = false
                        return@runOnUiThread
                    }

                    if (binding.swipeLayoutGroupChannelList.isRefreshing) {
                        binding.swipeLayoutGroupChannelList.isRefreshing = false
                    }
                }
            }
        })
    }

    /**
     * Each target stores its bitmap at its slot index. Only when the stored count equals
     * iconSquareSize are all bitmaps added to the icon, in ascending slot order. For example, with
     * 3 slots loading in the order 2, 0, 1, nothing is added until slot 1 arrives, and then slots
     * 0, 1 and 2 are added. A failed load stores nothing, so then no image is added.
     */
    private fun createResource(index: Int, iconSquareSize: Int, channelIcon: MultiImageView) =
            object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(resource: Bitmap, glideAnimation: Transition<in Bitmap>?) {
                    channelBitmapSparseArray.put(index, resource)

                    if (iconSquareSize == channelBitmapSparseArray.size()) {
                        channelBitmapSparseArray.let { sparseArray ->
                            for (sparseIndex in 0 until sparseArray.size()) {
                                channelIcon.addImage(sparseArray.valueAt(sparseIndex))
                            }
                        }
                    }
                }
            }

    companion object {
        private const val CONNECTION_HANDLER_ID = "CONNECTION_HANDLER_GROUP_CHANNEL_LIST"
        /**
         * Limit set on each new query built by refreshChannelList.
         */
        private const val CHANNEL_LIST_LIMIT = 20
        /**
         * Upper bound on the number of avatar slots in the options dialog icon.
         */
        private const val DEFAULT_ICON_SQUARE_SIZE_THRESHOLD = 4

        fun newInstance(): GroupChannelListFragment {
            return GroupChannelListFragment()
        }
    }
}
