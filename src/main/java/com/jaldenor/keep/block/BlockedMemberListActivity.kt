/*
 * Shows the blocked users from SendBird in a paged list and lets a tap unblock one. onCreate sets
 * up the toolbar and RecyclerView, and then initNextUserList creates the blocked-user query and
 * loads the first page. Scrolling to the last row calls loadNextUserList, which reuses that query
 * for later pages. Each page's user IDs are also sent to PreferenceUtils.
 */
package com.jaldenor.keep.block

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.jaldenor.keep.R
import com.jaldenor.keep.databinding.ActivityBlockedMembersListBinding
import com.jaldenor.keep.groupchannel.SelectableUserListAdapter
import com.jaldenor.keep.utils.PreferenceUtils
import com.sendbird.android.SendBird
import com.sendbird.android.User
import com.sendbird.android.UserListQuery

class BlockedMemberListActivity : AppCompatActivity() {

    private lateinit var binding: ActivityBlockedMembersListBinding
    private lateinit var adapter: SelectableUserListAdapter
    private lateinit var userListQuery: UserListQuery
    private lateinit var linearLayoutManager: LinearLayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = DataBindingUtil.setContentView(this, R.layout.activity_blocked_members_list)

        setSupportActionBar(binding.toolbarBlockedMembersList)
        supportActionBar?.setTitle(R.string.block_list)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        adapter = SelectableUserListAdapter(this, true)

        // A tap asks the adapter to unblock that user, and the activity neither refetches the list
        // nor changes the stored IDs.
        adapter.setOnItemSelectedListener(object: SelectableUserListAdapter.OnItemSelectedListener {
            override fun onItemSelected(user: User) {
                adapter.unblock(user.userId)
            }
        })

        binding.recyclerSelectUser.adapter = adapter
        linearLayoutManager = LinearLayoutManager(this)
        binding.recyclerSelectUser.layoutManager = linearLayoutManager
        binding.recyclerSelectUser.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        binding.recyclerSelectUser.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Runs on every scroll-state change. With 15 rows loaded, a last visible position
                // of 14 equals 15 - 1, so the next 10 users are requested.
                if (linearLayoutManager.findLastVisibleItemPosition() == adapter.itemCount - 1) loadNextUserList(10)
            }
        })

        // The first page asks for 15 users, and later pages ask for 10.
        initNextUserList(15)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The toolbar's up arrow acts like the back button, and other items get the default
        // handling.
        return when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }

    private fun initNextUserList(size: Int) {
        // A new query starts paging from the beginning, and loadNextUserList needs this field to
        // be set before it runs.
        userListQuery = SendBird.createBlockedUserListQuery()
        userListQuery.limit = size
        userListQuery.next(UserListQuery.UserListQueryResultHandler { list, e ->
            if (e != null) {
                // Error
                e.printStackTrace()
                return@UserListQueryResultHandler
            }

            val userIds = list.map { user: User -> user.userId }.toSet()
            // The first page's IDs go to setBlockedUserIds, while later pages go to
            // addBlockedUserIds.
            PreferenceUtils.setBlockedUserIds(userIds)

            adapter.setUserList(list)
            adapter.notifyDataSetChanged()
        })
    }


    private fun loadNextUserList(size: Int) {
        // The existing query is reused instead of being recreated, so next continues from that
        // query's own paging state.
        userListQuery.limit = size
        userListQuery.next(UserListQuery.UserListQueryResultHandler { list, e ->
            if (e != null) {
                // Error
                e.printStackTrace()
                return@UserListQueryResultHandler
            }

            // For each returned user, the whole page's ID set is passed again. A page of 10 users
            // therefore calls addBlockedUserIds 10 times, and the list is redrawn after each
            // append.
            for (user in list) {
                val userIds = list.map { user: User -> user.userId }.toSet()
                PreferenceUtils.addBlockedUserIds(userIds)

                adapter.addLast(user)
                adapter.notifyDataSetChanged()
            }
        })
    }
}
