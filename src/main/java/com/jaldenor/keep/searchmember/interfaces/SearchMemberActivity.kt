/*
 * Lets the user pick friends, either to start a new group chat or to invite them to an existing
 * one, and then opens the chat or returns to the caller. onCreate reads the intent extras. In
 * invite mode it first looks up the channel. Either way, a chain of callbacks loads blocked users,
 * then the friend list, then SendBird avatars into the left list. Tapping a row moves it between
 * the left candidate list and the right selected list. Done creates a channel or invites into the
 * looked-up one, sends a push request, and finishes through moveToGroupChannel.
 */
package com.jaldenor.keep.searchmember.interfaces

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.jaldenor.keep.R
import com.jaldenor.keep.common.PushClient
import com.jaldenor.keep.databinding.ActivitySearchMemberBinding
import com.jaldenor.keep.groupchannel.interfaces.GroupChannelActivity
import com.jaldenor.keep.groupchannel.model.MemberListItem
import com.jaldenor.keep.searchmember.model.SearchMemberUserListAdapter
import com.jaldenor.keep.source.remote.FriendDataSource
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.BaseChannel
import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBird
import com.sendbird.android.SendBirdException
import com.sendbird.android.User
import com.sendbird.android.UserListQuery
import com.sendbird.android.UserMessage

import io.reactivex.functions.Consumer

import org.json.JSONObject

/**
 * Acts as the click listener for the Done button and for both adapters, so row taps and submission
 * are all handled in this class.
 */
class SearchMemberActivity : AppCompatActivity()
    , View.OnClickListener
    , SearchMemberSelectUserListAdapter.OnItemClickListener
    , SearchMemberUserListAdapter.OnItemClickListener {

    companion object {
        private val LOG_TAG = SearchMemberActivity::class.java.simpleName
        private const val EXTRA_IS_INVITE = "is_invite"
        private const val EXTRA_CHANNEL_URL = "channelUrl"
        private const val EXTRA_CHANNEL_NAME = "channelName"
        private const val USER_LIST_LIMIT = 100

        /**
         * Builds the intent for new-group mode: a channel name and no channel URL, so channelUrl
         * stays empty and Done creates a channel.
         */
        fun createIntentNewGroup(context: Context, channelName: String): Intent {
            val intent = Intent(context, SearchMemberActivity::class.java)
            intent.putExtra(EXTRA_CHANNEL_NAME, channelName)
            intent.putExtra(EXTRA_IS_INVITE, false)
            return intent
        }

        /**
         * Builds the intent for invite mode: the channel URL makes onCreate look up the channel
         * and makes Done invite into it instead of creating one.
         */
        fun createIntentInviteGroup(context: Context, channelUrl:String, channelName:String): Intent {
            val intent = Intent(context, SearchMemberActivity::class.java)
            intent.putExtra(EXTRA_CHANNEL_URL, channelUrl)
            intent.putExtra(EXTRA_CHANNEL_NAME, channelName)
            intent.putExtra(EXTRA_IS_INVITE, true)
            return intent
        }
    }

    // Read from the intent. It sets the Done label and decides, in moveToGroupChannel, whether to
    // open the chat or return RESULT_OK.
    private var isInvite = false
    // Empty means new-group mode. onClick, setUpView and the friend filter all branch on this
    // check, so it must be set before setUpView runs, as onCreate does.
    private var channelUrl = ""
    // Null until the blocked-user query answers; the friend filter drops any id found here.
    private var blockedUserIds: Set<String>? = null
    // Ids of the channel's current members. Only the invite-mode getChannel callback sets this, so
    // users who already joined are not offered again.
    private var memberUserIds:Set<String>? = null

    // Left recycler view
    private lateinit var memberListAdapter: SearchMemberUserListAdapter

    // Right recycler view
    private lateinit var memberListSelectedAdapter: SearchMemberSelectUserListAdapter

    private lateinit var binding: ActivitySearchMemberBinding

    // Assigned only in the invite-mode getChannel callback, and reading it earlier throws. That is
    // why Done stays disabled until the callback runs.
    internal lateinit var groupChannel: GroupChannel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_search_member)
        setSupportActionBar(binding.toolbarSelectMember)

        supportActionBar?.run {
            setDisplayHomeAsUpEnabled(true)
            setHomeAsUpIndicator(R.drawable.ic_window_close_white_24_dp)
        }

        // Defaults to false when the extra is absent, so an intent without it behaves as new-group
        // mode.
        isInvite = intent.getBooleanExtra(EXTRA_IS_INVITE, false)

        if (intent.hasExtra(EXTRA_CHANNEL_NAME)) {
            supportActionBar?.run {
                title = intent.getStringExtra(EXTRA_CHANNEL_NAME)
            }
        } else {
            // If a channelName is not passed into the intent, set RESULT_CANCELED and finish.
            setResult(Activity.RESULT_CANCELED, intent)
            finish()
        }

        if(intent.hasExtra(EXTRA_CHANNEL_URL)) {
            channelUrl = intent.getStringExtra(EXTRA_CHANNEL_URL)
            // The result arrives asynchronously. Both groupChannel and memberUserIds are unset
            // until it does, and the invite path and the friend filter read them, so Done and the
            // loading chain wait for it. If it fails, the list stays empty and Done disabled.
            binding.buttonDone.isEnabled = false
            GroupChannel.getChannel(channelUrl, object : GroupChannel.GroupChannelGetHandler {
                override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
                    if(e != null) {
                        e.printStackTrace()
                        return
                    }
                    groupChannel = channel!!
                    // Example: a channel with members "3" and "8" gives {"3","8"}, and friends
                    // with those ids are later left out of the candidates.
                    memberUserIds = channel.members.asSequence().map { member -> member.userId }.toSet()
                    binding.buttonDone.isEnabled = true
                    // Starts the loading chain only here, because the friend filter reads
                    // memberUserIds.
                    getBlockUserList()
                }

            })
        }

        // Builds the lists and listeners. In new-group mode this also starts the loading chain.
        setUpView()
    }

    // Only the home (close) button is handled here; any other item falls through to the default
    // handling.
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                // When click home button, set RESULT_CANCELED and finish.
                setResult(Activity.RESULT_CANCELED, intent)
                finish()
                return true
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.button_done -> {
                // Disabled before the request starts, so a second tap cannot send another create
                // or invite while one is pending. Each failure path enables it again so the user
                // can retry.
                binding.buttonDone.isEnabled = false

                // An empty channelUrl means no channel was given, so a new one is created.
                // Otherwise the selected users are invited into groupChannel.
                if(channelUrl == "") {
                    createNewGroupChannel()
                } else {
                    inviteGroupChannel()
                }

            }
        }
    }

    // Moves a tapped user back from the right list to the left one; index is its position in the
    // right adapter. Both adapters are refreshed because both lists changed.
    override fun onSelectedUserClick(item: MemberListItem, index: Int) {
        memberListSelectedAdapter.removeMemberItem(index)
        memberListAdapter.addMemberItem(item)

        memberListSelectedAdapter.notifyDataSetChanged()
        memberListAdapter.notifyDataSetChanged()
    }

    // The opposite move: removes the tapped row at index from the left list and appends it to the
    // selected list on the right.
    override fun onMemberClick(item: MemberListItem, index: Int) {
        memberListAdapter.removeMemberItem(index)
        memberListSelectedAdapter.addMemberItem(item)

        memberListAdapter.notifyDataSetChanged()
        memberListSelectedAdapter.notifyDataSetChanged()
    }

    private fun setUpView() {
        // Invite mode changes only the Done label; the listener and both lists are set up the same
        // way in either mode.
        if(isInvite) {
            binding.buttonDone.text = getString(R.string.invite_members)
        }

        binding.buttonDone.setOnClickListener(this)

        // Left recycler view
        memberListAdapter = SearchMemberUserListAdapter(this, this)
        // Vertical candidate list. The custom divider drawable is applied only when the resource
        // loads; otherwise the default divider stays.
        with(binding.recyclerSearchMember) {
            layoutManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
            adapter = memberListAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL).apply {
                ContextCompat.getDrawable(context, R.drawable.list_divider)?.let {
                    setDrawable(it)
                }
            })
        }

        // Right recycler view
        memberListSelectedAdapter = SearchMemberSelectUserListAdapter(this, this)
        // The selected users scroll horizontally, so the divider uses HORIZONTAL orientation to
        // draw between columns.
        with(binding.recyclerSelectMemberList) {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = memberListSelectedAdapter
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.HORIZONTAL).apply {
                ContextCompat.getDrawable(context, R.drawable.list_divider)?.let {
                    setDrawable(it)
                }
            })
        }

        // Left recycler view
        binding.searchInput.addTextChangedListener(object : TextWatcher {
            // Non-empty text filters the candidate list by user name. Clearing the box resets the
            // filter and shows all loaded candidates again.
            override fun afterTextChanged(s: Editable?) {
                if (s!!.isNotEmpty()) {
                    memberListAdapter.filterUserName(s.toString())
                    return
                }
                memberListAdapter.filterReset()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        // This starts the loading chain: blocked users, then friends, then avatars. Each step runs
        // only when the previous one succeeds, so a failed blocked or friend step leaves the list
        // unfilled. In invite mode the channel lookup starts it instead.
        if(channelUrl == "") {
            getBlockUserList()
        }
    }

    // First step of the loading chain. A failed query returns silently, so nothing further loads.
    private fun getBlockUserList() {
        val query = SendBird.createBlockedUserListQuery()
        query.next(object : UserListQuery.UserListQueryResultHandler {
            override fun onResult(list: MutableList<User>?, e: SendBirdException?) {
                if (e != null) return

                blockedUserIds = list!!.asSequence().map { blockedUser -> blockedUser.userId }.toSet()
                // Stores the set in preferences as well as in the field, then moves on to the
                // friend list.
                PreferenceUtils.setBlockedUserIds(blockedUserIds)
                getFriendUserList()
            }
        })
    }

    private fun getFriendUserList() {
        // Builds candidates with three filters: it drops blocked ids, drops current channel
        // members in invite mode, and keeps only items whose friendStatusId is 2. Friend ids are
        // turned into strings with toString so they compare with the string ids in the two sets.
        // Example: friends 4, 7 and 9, blocked {"7"} and members {"9"} leave only friend 4, if its
        // status is 2. Errors are printed and the list stays empty.
        FriendDataSource.list().subscribe(Consumer { friendList ->
                val friendItems = friendList.data.friends
                    .asSequence()
                    .filter { item -> blockedUserIds?.contains(item.friend.id.toString()) == false }
                    .filter { item ->
                        if(channelUrl == ""){
                            true
                        } else {
                            !memberUserIds!!.contains(item.friend.id.toString())
                        }
                    }
                    .filter { item -> item.friendStatusId == 2 }
                    .map { item -> MemberListItem(
                        item.friend.id.toString(),
                        item.friend.avatarUrl,
                        item.friend.userName,
                        item.friend.loginUserName
                        )
                    }.toList()
                setAvatarsBySendBirdUsers(friendItems)
            }, Consumer { e ->
                e.printStackTrace()
            })
    }

    // Replaces each friend's avatar with the SendBird profile URL when the user exists there. Only
    // one page of up to USER_LIST_LIMIT users is read, so with 150 friends at most 100 are updated
    // and the rest keep the avatar from the friend list; if the query fails, all of them do.
    private fun setAvatarsBySendBirdUsers(friendItems: List<MemberListItem>) {
        val query = SendBird.createApplicationUserListQuery()
        query.setLimit(USER_LIST_LIMIT)
        // Restricts the query to the friends' ids, so the page holds only users that match a
        // candidate.
        query.setUserIdsFilter(friendItems.map { friend -> friend.userId })
        query.next(object : UserListQuery.UserListQueryResultHandler {
            override fun onResult(list: MutableList<User>?, e: SendBirdException?) {
                e?.printStackTrace()

                // Matches users by userId and overwrites avatarUrl on the existing item in place.
                // Friends missing from the result keep their original avatar.
                list?.forEach { user ->
                    friendItems.find { friend -> friend.userId == user.userId }?.avatarUrl = user.profileUrl
                }

                // The adapter is filled once this query has answered, whether or not it succeeded.
                memberListAdapter.replaceMemberListItem(friendItems)
                memberListAdapter.notifyDataSetChanged()
            }
        })
    }

    private fun createNewGroupChannel() {
        var userIds = memberListSelectedAdapter.userIds

        // Adds the signed-in user's id, so the creator becomes a member of the channel along with
        // the selected users.
        userIds.add(PreferenceUtils.getUserId())

        // Uses the name passed in the intent and the custom type GROUP_CHANNEL. On failure Done is
        // re-enabled and nothing else happens.
        GroupChannel.createChannelWithUserIds(
            userIds, false,
            intent.getStringExtra(EXTRA_CHANNEL_NAME), null, null, "GROUP_CHANNEL",
            object : GroupChannel.GroupChannelCreateHandler {
                override fun onResult(channel: GroupChannel?, e: SendBirdException?) {
                    if (e != null) {
                        e.printStackTrace()
                        binding.buttonDone.isEnabled = true
                        return
                    }

                    // After creation, an empty message tagged CHANNEL_CREATED is sent into the
                    // channel. The push step runs only after that send succeeds.
                    channel!!.sendUserMessage("",null,"CHANNEL_CREATED" ,null ,
                        object : BaseChannel.SendUserMessageHandler {
                            override fun onSent(message: UserMessage?, e: SendBirdException?) {
                                if (e != null) {
                                    e.printStackTrace()
                                    binding.buttonDone.isEnabled = true
                                    return
                                }

                                val pushClient = PushClient(this@SearchMemberActivity)
                                // Both the success and the error consumer go on to the channel, so
                                // a failed push request does not hold the user on this screen. The
                                // list passed here includes the creator's id added above.
                                pushClient.channel(ArrayList(userIds), channel.url)
                                    .subscribe(Consumer<JSONObject> {
                                        moveToGroupChannel(channel)
                                }, Consumer<Throwable> {
                                    moveToGroupChannel(channel)
                                })
                            }

                        })
                }
            })
    }

    // Invites the selected users into groupChannel and re-enables Done if the invite fails.
    private fun inviteGroupChannel() {
        var userIds = memberListSelectedAdapter.userIds
        // Done is enabled only once the getChannel callback from onCreate has set groupChannel.
        groupChannel.inviteWithUserIds(userIds, object : GroupChannel.GroupChannelInviteHandler{
            override fun onResult(e: SendBirdException?) {
                if(e != null) {
                    e.printStackTrace()
                    binding.buttonDone.isEnabled = true
                    return
                }

                // As in creation, the push request goes out only after the invite succeeds, and
                // either outcome leads to moveToGroupChannel.
                val pushClient = PushClient(this@SearchMemberActivity)
                pushClient.channel(ArrayList(userIds), groupChannel.url)
                    .subscribe(
                        Consumer {
                            moveToGroupChannel(groupChannel)
                        }, Consumer {
                            moveToGroupChannel(groupChannel)
                        }
                   )
            }
        })
    }

    // Ends this screen after a successful create or invite.
    internal fun moveToGroupChannel(channel: GroupChannel) {
        // If a user is creating a new group channel, start an activity to chat in the created group channel.
        if(!isInvite) {
            startActivity(GroupChannelActivity.createIntent(this,channel.name, channel.customType, channel.url))
        } else { // If a user is inviting a new user to a group channel, setResult RESULT_OK.
            setResult(Activity.RESULT_OK, intent)
        }

        // Finishes in both modes. In new-group mode no result is set, so the caller gets the
        // default RESULT_CANCELED while the chat screen opens.
        finish()
    }

}
