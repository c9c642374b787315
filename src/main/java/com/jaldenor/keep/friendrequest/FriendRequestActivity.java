/*
 * Lets the user search other users by text, shows each result with a friendship status, and acts
 * on a chosen user through a dialog. Typed text is debounced and sent to ApiClient.searchUser one
 * page at a time. Each page's ids then go to a SendBird user query for profile images before the
 * rows are built and added to the adapter. Status comes from id sets that are cached in
 * preferences. Each dialog action calls FriendDataSource or SendBird and then updateFriendStatus.
 * That method rebuilds the server-side sets, saves them, reloads every set and reruns the search
 * from the first page.
 */
package com.jaldenor.keep.friendrequest;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.jaldenor.keep.R;
import com.jaldenor.keep.common.ApiClient;
import com.jaldenor.keep.common.PushClient;
import com.jaldenor.keep.databinding.ActivityFriendRequestBinding;
import com.jaldenor.keep.friendrequest.model.FriendRequestItem;
import com.jaldenor.keep.friendrequest.model.FriendRequestStatus;
import com.jaldenor.keep.groupchannel.interfaces.GroupChannelActivity;
import com.jaldenor.keep.source.remote.FriendDataSource;
import com.jaldenor.keep.source.remote.entity.FriendList;
import com.jaldenor.keep.utils.ImageUtils;
import com.jaldenor.keep.utils.PreferenceUtils;
import com.sendbird.android.ApplicationUserListQuery;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;
import com.sendbird.android.UserListQuery;
import com.sendbird.android.UserMessageParams;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the search state and paging state and the cached status sets that the search callbacks,
 * dialog callbacks and refresh callbacks all read and replace.
 */
public class FriendRequestActivity extends AppCompatActivity {

    private ActivityFriendRequestBinding binding;
    private FriendRequestUserListAdapter adapter;
    private Disposable searchDisposable = null;
    /**
     * The cached sets hold user ids as decimal strings, because getFriendStatus and setUserInfo
     * look them up with String.valueOf or getString of the JSON id.
     */
    private Set<String> cachedWaitingUserIds;
    private Set<String> cachedFriendIds;
    private Set<String> cachedDeniedUserIds;
    private Set<String> cachedRequestedUserIds;
    private Set<String> cachedBlockUserIds;
    private Set<String> cachedDeclineUserIds;

    /**
     * An empty value means two things: the next search starts at the first page, and the scroll
     * listener has no further page to load.
     */
    private String nextPageUrl = "";
    /**
     * Maps SendBird user ids to profile URLs. Entries only accumulate across searches, and a later
     * query overwrites an older URL for the same id.
     */
    private HashMap<String, String> userProfiles = new HashMap<String, String>();
    /**
     * Caps the SendBird profile query, so one page of search results can get at most 50 profile
     * URLs from it.
     */
    private int USER_LIST_LIMIT = 50;
    /**
     * The message code that the debounce handler posts and removes; handleMessage ignores any
     * other code.
     */
    private int handlerTextChangedMessage = 101;
    /**
     * Replaced on every call to search, so it always refers to the handler whose message is
     * pending.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Holds the text as it was before the current edit, so afterTextChanged can ignore edits that
     * leave the text the same.
     */
    private String beforeText = "";
    /**
     * Updated on every scroll; it is true when the list cannot scroll further down.
     */
    private boolean isBottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        binding = DataBindingUtil.setContentView(this, R.layout.activity_friend_request);

        // The sets must be loaded before any search result reaches getFriendStatus or setUserInfo,
        // because both read them without null checks.
        loadCachedUserIds();
        initView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow, set in initView, closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void initView() {
        setSupportActionBar(binding.toolbarFriendRequest);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_back_white);
        }

        adapter = new FriendRequestUserListAdapter(this);
        // Statuses where the user has not been asked by the other side open the send dialog.
        // DECLINE and REQUESTED, where the other user sent a request, open the accept dialog.
        adapter.setOnItemClickListener(new FriendRequestUserListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, FriendRequestItem item) {
                switch (item.getFriendStatus()) {
                    case FRIEND:
                    case NONE:
                    case WAITING:
                    case BLOCKED:
                        showSendRequestDialog(item);
                        break;
                    case DECLINE:
                    case REQUESTED:
                        showAcceptRequestDialog(item);
                        break;
                }
            }
        });
        binding.friendList.setAdapter(adapter);
        binding.friendList.setLayoutManager(new LinearLayoutManager(this));
        // onScrolled records whether the list reached the bottom, and onScrollStateChanged acts on
        // that. The next page is searched with the current text and the stored nextPageUrl, so
        // setUserInfo appends it instead of replacing the list.
        binding.friendList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Load the next page once scrolling stops at the bottom
                if (isBottom && newState == RecyclerView.SCROLL_STATE_IDLE && !nextPageUrl.isEmpty()) {
                    search(binding.searchInput.getText().toString());
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // canScrollVertically(1) is false when there is no content below, so a list
                // shorter than the screen also counts as being at the bottom.
                isBottom = !recyclerView.canScrollVertically(1);
            }
        });
        binding.searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                beforeText = s.toString();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Covers callbacks where the text did not really change, such as setting the same
                // string again, so the list is not cleared for nothing.
                if (beforeText.equals(s.toString())) {
                    return;
                }
                // Clears the list at once so that old results do not stay on screen during the 400
                // ms debounce.
                adapter.clearUserList();
                adapter.notifyDataSetChanged();
                // Empty input resets the count here, but initSearch below still runs a search with
                // the empty word.
                if (s.toString().equals("")) {
                    binding.textViewSearchCount.setText("0");
                }
                initSearch(s.toString());
            }
        });
    }

    /**
     * Resetting nextPageUrl makes the pending search count as a first page, so its results replace
     * the list rather than extend it.
     */
    private void initSearch(String word) {
        nextPageUrl = "";
        search(word);
    }

    /**
     * Creates a new ApiClient, drops any running request, then schedules the request through a
     * fresh handler. A burst of calls therefore sends only one request, with the word and client
     * of the last call.
     */
    private void search(String word) {
        ApiClient client = new ApiClient(FriendRequestActivity.this);
        if (searchDisposable != null) {
            // Disposing stops an older response from calling updateList after a newer search has
            // started.
            searchDisposable.dispose();
        }
        // Debounce: only the last call within 400 ms performs the search
        handler.removeMessages(handlerTextChangedMessage);
        // The anonymous handler captures word and client, so the delayed message runs with the
        // values of this call.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what != handlerTextChangedMessage) {
                    return;
                }
                // Read when the message runs, not when search is called. For example, initSearch
                // sets "" and the message then sees "", so isFirstPage is true and setUserInfo
                // clears the adapter before adding rows.
                boolean isFirstPage = nextPageUrl.isEmpty();
                searchDisposable = client.searchUser(word, nextPageUrl).subscribe(response -> {
                    try {
                        JSONObject json = response.getJSONObject("users");
                        int total = json.getInt("total");
                        JSONArray users = json.getJSONArray("data");
                        // A null next_page_url stores "", which stops the scroll listener from
                        // asking for more pages.
                        if (!json.isNull("next_page_url")) {
                            nextPageUrl = json.getString("next_page_url");
                        } else {
                            nextPageUrl = "";
                        }
                        updateList(users, total, isFirstPage);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // When a response cannot be parsed, the count is reset only if no rows are
                        // shown, so earlier pages keep their count.
                        if (adapter.getItemCount() == 0) {
                            binding.textViewSearchCount.setText("0");
                        }
                    }
                }, error -> {
                    error.printStackTrace();
                });
            }
        };
        handler.sendEmptyMessageDelayed(handlerTextChangedMessage, 400);
    }

    /**
     * Collects the ids and raw user objects of one page, then asks SendBird for those users so
     * their profile URLs exist before the rows are built in setUserInfo. Entries whose id is not
     * an int are left out of both lists.
     */
    private void updateList(JSONArray users, int total, boolean isFirstPage) {
        ArrayList<JSONObject> resultList = new ArrayList<JSONObject>();
        ArrayList<String> userIds = new ArrayList<String>();
        for (int i = 0; i < users.length(); i++) {
            try {
                JSONObject user = users.getJSONObject(i);
                // The numeric id is turned into a string to match SendBird user ids, which are the
                // keys of userProfiles.
                userIds.add(String.valueOf(user.getInt("id")));
                resultList.add(user);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ApplicationUserListQuery query = SendBird.createApplicationUserListQuery();
        query.setLimit(USER_LIST_LIMIT);
        query.setUserIdsFilter(userIds);
        query.next(new UserListQuery.UserListQueryResultHandler() {
            @Override
            public void onResult(List<User> list, SendBirdException e) {
                // When the query fails, the page is still added, with no profile images.
                if (e == null) {
                    setUserProfiles(list);
                }
                setUserInfo(resultList, total, isFirstPage);
            }
        });
    }

    /**
     * Turns one page of raw users into adapter rows, skipping users in the blocked set. The count
     * shown is total minus the blocked users skipped on this page. For example, a total of 120
     * with 3 blocked users on the page shows 117.
     */
    private void setUserInfo(ArrayList<JSONObject> items, int total, boolean isFirstPage) {
        ArrayList<FriendRequestItem> friendItems = new ArrayList<>();
        int blockedCount = 0;
        for (JSONObject user : items) {
            try {
                // Blocked users are removed here, which is why getFriendStatus never needs to
                // check the blocked set.
                if (cachedBlockUserIds.contains(String.valueOf(user.getInt("id")))) {
                    blockedCount++;
                    continue;
                }
                // An empty URL is kept when SendBird returned no profile, and the dialogs then
                // show the default icon.
                String url = "";
                if (userProfiles.containsKey(String.valueOf(user.getInt("id")))) {
                    url = userProfiles.get(String.valueOf(user.getInt("id")));
                } else {
                    user.getString("avatar");
                }
                // getString("id") gives the numeric id as a string, such as "42", so it matches
                // the string ids in the cached sets.
                FriendRequestItem item = new FriendRequestItem(
                        user.getInt("id"),
                        user.getString("username"),
                        user.getString("login_username"),
                        url,
                        getFriendStatus(user.getString("id")));

                friendItems.add(item);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // A first page replaces the list; later pages are appended to it.
        if (isFirstPage) {
            adapter.clearUserList();
        }

        adapter.addAllUserList(friendItems);
        binding.textViewSearchCount.setText(String.valueOf(total - blockedCount));
        adapter.notifyDataSetChanged();
    }

    /**
     * Copies each returned user's profile URL into userProfiles under the user's SendBird id.
     */
    private void setUserProfiles(List<User> users) {
        for (User user : users) {
            userProfiles.put(user.getUserId(), user.getProfileUrl());
        }
    }

    /**
     * Replaces all six set references with the sets from PreferenceUtils. Any set built in memory
     * and not saved first is lost here.
     */
    private void loadCachedUserIds() {
        cachedWaitingUserIds = PreferenceUtils.getWaitingUserIds();
        cachedFriendIds = PreferenceUtils.getFriendIds();
        cachedDeniedUserIds = PreferenceUtils.getDeniedUserIds();
        cachedRequestedUserIds = PreferenceUtils.getRequestingUserIds();
        cachedBlockUserIds = PreferenceUtils.getBlockedUserIds();
        cachedDeclineUserIds = PreferenceUtils.getDeclineUserIds();
    }

    /**
     * The order of checks sets precedence when an id is in several sets. For example, an id in
     * both the waiting and friend sets gives WAITING. Ids in the denied set map to BLOCKED, and
     * any id in no set gives NONE.
     */
    private FriendRequestStatus getFriendStatus(String id) {
        if (cachedWaitingUserIds.contains(id)) {
            return FriendRequestStatus.WAITING;
        } else if (cachedFriendIds.contains(id)) {
            return FriendRequestStatus.FRIEND;
        } else if (cachedDeniedUserIds.contains(id)) {
            return FriendRequestStatus.BLOCKED;
        } else if (cachedRequestedUserIds.contains(id)) {
            return FriendRequestStatus.REQUESTED;
        } else if (cachedDeclineUserIds.contains(id)) {
            return FriendRequestStatus.DECLINE;
        }

        return FriendRequestStatus.NONE;
    }

    /**
     * Reuses the profile dialog layout for a request the other user sent. The send-request row is
     * relabelled with a check icon as the approve action, talking is hidden, and deny is offered
     * unless the request was already declined.
     */
    private void showAcceptRequestDialog(FriendRequestItem item) {
        MaterialDialog dialog = new MaterialDialog
                .Builder(this)
                .customView(R.layout.dialog_request_friend_profile, false)
                .build();
        dialog.show();
        ImageView userIconView = dialog.getCustomView().findViewById(R.id.imageViewDialogIcon);
        ImageUtils.displayRoundImageFromUrl(this, item.getAvatarUrl(), userIconView);
        TextView userName = dialog.getCustomView().findViewById(R.id.textViewUserName);
        userName.setText(item.getTitle());
        TextView loginUserName = dialog.getCustomView().findViewById(R.id.textViewLoginUserName);
        loginUserName.setText(item.getLoginUserName());

        LinearLayout blockLayout = dialog.getCustomView().findViewById(R.id.linearlayout_friendrequest_block);
        LinearLayout approveLayout = dialog.getCustomView().findViewById(R.id.linearlayout_friendrequest_sendrequest);
        LinearLayout talkLayout = dialog.getCustomView().findViewById(R.id.linearlayout_dialog_talk);
        LinearLayout declineLayout = dialog.getCustomView().findViewById(R.id.linearlayout_friendrequest_decline);
        ImageView addImage = dialog.getCustomView().findViewById(R.id.imageViewAddFriend);
        TextView addText = dialog.getCustomView().findViewById(R.id.textViewAddFriend);
        TextView declineView = dialog.getCustomView().findViewById(R.id.textViewDecline);

        addImage.setImageResource(R.drawable.icon_check_primary);
        addText.setText(getString(R.string.approve));

        blockLayout.setVisibility(View.VISIBLE);
        approveLayout.setVisibility(View.VISIBLE);
        talkLayout.setVisibility(View.GONE);

        // A request already declined shows no deny row, so it cannot be denied twice from here.
        if (item.getFriendStatus() == FriendRequestStatus.DECLINE) {
            declineLayout.setVisibility(View.GONE);
        } else {
            declineLayout.setVisibility(View.VISIBLE);
        }

        addText.setText(getString(R.string.approve));
        declineView.setText(getString(R.string.deny));

        if (!item.getTitle().isEmpty()) {
            userName.setText(item.getTitle());
        }
        // The login name is made visible only when the item reports a changed name; otherwise it
        // keeps the visibility the layout gives it.
        if (item.isUserNameChanged()) {
            loginUserName.setVisibility(View.VISIBLE);
            loginUserName.setText(item.getLoginUserName());
        }
        // Replaces the image loaded above: an empty URL shows the default icon instead.
        if (item.getAvatarUrl().isEmpty()) {
            ImageUtils.displayRoundImageFromRes(this, R.drawable.usericon_default, userIconView);
        } else {
            ImageUtils.displayRoundImageFromUrl(this, item.getAvatarUrl(), userIconView);
        }

        // On success the statuses are refreshed, so the user moves into the set the server now
        // reports. On failure the dialog just closes.
        approveLayout.setOnClickListener(v -> {
            FriendDataSource.INSTANCE.acceptRequest(item.getUserId())
                    .subscribe(() -> {
                        dialog.dismiss();
                        updateFriendStatus();
                    }, error -> {
                        dialog.dismiss();
                        error.printStackTrace();
                    });
        });

        // The block runs asynchronously; the dialog closes at once, and blockUser refreshes the
        // statuses when SendBird answers.
        blockLayout.setOnClickListener(v -> {
            blockUser(String.valueOf(item.getUserId()));
            dialog.dismiss();
        });

        declineLayout.setOnClickListener(v -> {
            FriendDataSource.INSTANCE.denyRequest(item.getUserId()).subscribe(() -> {
                Toast.makeText(this, getString(R.string.deny), Toast.LENGTH_LONG).show();
                // Declined ids are kept only in preferences, because updateFriendStatus does not
                // rebuild this set. They must be stored before the refresh, since loadCachedUserIds
                // reloads every set from preferences.
                cachedDeclineUserIds.add(String.valueOf(item.getUserId()));
                PreferenceUtils.setDeclineUserIds(cachedDeclineUserIds);
                dialog.dismiss();
                updateFriendStatus();
            }, error -> {
                dialog.dismiss();
                Toast.makeText(this, getString(R.string.unknown_error), Toast.LENGTH_LONG).show();
            });
        });
    }

    /**
     * Shows the profile dialog for users the other side has not asked. The block row and the send
     * and already-requested rows start from fixed states, and the switch then shows the actions
     * that fit the status.
     */
    private void showSendRequestDialog(FriendRequestItem item) {
        MaterialDialog dialog = new MaterialDialog
                .Builder(this)
                .customView(R.layout.dialog_request_friend_profile, false)
                .build();
        dialog.show();
        ImageView userIconView = dialog.getCustomView().findViewById(R.id.imageViewDialogIcon);
        ImageUtils.displayRoundImageFromUrl(this, item.getAvatarUrl(), userIconView);
        TextView userName = dialog.getCustomView().findViewById(R.id.textViewUserName);
        userName.setText(item.getTitle());
        TextView loginUserName = dialog.getCustomView().findViewById(R.id.textViewLoginUserName);
        loginUserName.setText(item.getLoginUserName());

        LinearLayout blockLayout = dialog.getCustomView().findViewById(R.id.linearlayout_friendrequest_block);
        LinearLayout sendRequestLayout = dialog.getCustomView().findViewById(R.id.linearlayout_friendrequest_sendrequest);
        LinearLayout requestedLayout = dialog.getCustomView().findViewById(R.id.linearlayout_friendrequest_already_requested);
        LinearLayout talkLayout = dialog.getCustomView().findViewById(R.id.linearlayout_dialog_talk);
        LinearLayout removeLayout = dialog.getCustomView().findViewById(R.id.linearlayout_dialog_remove_friend);
        LinearLayout cancelRequestLayout = dialog.getCustomView().findViewById(R.id.linearlayout_dialog_request_cancel);
        TextView addText = dialog.getCustomView().findViewById(R.id.textViewAddFriend);
        TextView declineView = dialog.getCustomView().findViewById(R.id.textViewDecline);

        blockLayout.setVisibility(View.VISIBLE);
        // Both rows start hidden, and the switch below reveals one of them when the status calls
        // for it.
        sendRequestLayout.setVisibility(View.GONE);
        requestedLayout.setVisibility(View.GONE);

        addText.setText(getString(R.string.send_friend_request));
        declineView.setText(getString(R.string.deny));

        if (!item.getTitle().isEmpty()) {
            userName.setText(item.getTitle());
        }
        if (item.isUserNameChanged()) {
            loginUserName.setVisibility(View.VISIBLE);
            loginUserName.setText(item.getLoginUserName());
        }
        if (item.getAvatarUrl().isEmpty()) {
            ImageUtils.displayRoundImageFromRes(this, R.drawable.usericon_default, userIconView);
        } else {
            ImageUtils.displayRoundImageFromUrl(this, item.getAvatarUrl(), userIconView);
        }

        // FRIEND shows talk and remove. NONE shows only send request and hides block. WAITING
        // shows cancel request. BLOCKED shows the already-requested row. talkLayout and
        // removeLayout are set only in the FRIEND case, so in every other case they keep the
        // visibility the layout gives them.
        switch (item.getFriendStatus()) {
            case FRIEND:
                talkLayout.setVisibility(View.VISIBLE);
                cancelRequestLayout.setVisibility(View.GONE);
                removeLayout.setVisibility(View.VISIBLE);
                sendRequestLayout.setVisibility(View.GONE);
                break;
            case NONE:
                blockLayout.setVisibility(View.GONE);
                sendRequestLayout.setVisibility(View.VISIBLE);
                cancelRequestLayout.setVisibility(View.GONE);
                break;
            case WAITING:
                requestedLayout.setVisibility(View.GONE);
                cancelRequestLayout.setVisibility(View.VISIBLE);
                break;
            case BLOCKED:
                requestedLayout.setVisibility(View.VISIBLE);
                blockLayout.setVisibility(View.VISIBLE);
                break;
            case REQUESTED:
            case DECLINE:
            default:
                cancelRequestLayout.setVisibility(View.GONE);
                blockLayout.setVisibility(View.VISIBLE);
                sendRequestLayout.setVisibility(View.GONE);
                break;
        }

        blockLayout.setOnClickListener(v -> {
            blockUser(String.valueOf(item.getUserId()));
            dialog.dismiss();
        });

        // Disabling the row stops a second tap from sending another request while this one runs;
        // the dialog is dismissed in both outcomes, so it is not enabled again.
        sendRequestLayout.setOnClickListener(v -> {
            sendRequestLayout.setEnabled(false);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FriendDataSource.INSTANCE.request(item.getUserId()).subscribe(() -> {
                        ArrayList<String> receiver = new ArrayList<>();
                        receiver.add(String.valueOf(item.getUserId()));
                        // The push carries an empty message. Its result is only logged, and the
                        // status refresh does not wait for it.
                        new PushClient(FriendRequestActivity.this).friendRequest(receiver, "").subscribe(response -> {}, error -> { error.printStackTrace(); });
                        updateFriendStatus();
                        dialog.dismiss();
                    }, (Throwable error) -> {
                        error.printStackTrace();
                        Toast.makeText(FriendRequestActivity.this, getString(R.string.network_error_message), Toast.LENGTH_LONG).show();
                        // The statuses are refreshed on failure too, so the list shows whatever
                        // state the server holds.
                        updateFriendStatus();
                        dialog.dismiss();
                    });
                }
            });
        });

        // After the server removes the friend, this gets the direct channel with both users
        // (distinct is true, so an existing one is reused). It posts a "channel_deleted" message
        // and hides the channel, then sends an updateFriend push and refreshes. If the channel
        // cannot be created, it returns before the push and the refresh.
        removeLayout.setOnClickListener(v -> {
            FriendDataSource.INSTANCE.removeFriend(item.getUserId())
                    .subscribe(() -> {
                        dialog.dismiss();
                        GroupChannel.createChannelWithUserIds(
                                Arrays.asList(String.valueOf(item.getUserId()), PreferenceUtils.getUserId()), true, null, null, null, "DIRECT_MESSAGE", (groupChannel, e) -> {
                                    dialog.dismiss();
                                    if (e != null) {
                                        return;
                                    }
                                    UserMessageParams params = new UserMessageParams();
                                    params.setCustomType("GENERAL_MESSAGE");
                                    params.setData("channel_deleted");
                                    params.setMessage("channel_deleted");
                                    groupChannel.sendUserMessage(params, null);
                                    // The push and refresh run whether or not the hide fails; only
                                    // the error is logged.
                                    groupChannel.hide(true, true, ex -> {
                                        if (ex != null) {
                                            ex.printStackTrace();
                                        }
                                        PushClient pushClient = new PushClient(this);
                                        ArrayList<String> receivers = new ArrayList<>();
                                        receivers.add(String.valueOf(item.getUserId()));
                                        pushClient.updateFriend(receivers).subscribe(response ->{}, error -> { error.printStackTrace(); });
                                        updateFriendStatus();
                                    });
                                });
                    }, error -> {
                        dialog.dismiss();
                    });
        });

        // Creation is asynchronous, while the dialog closes and the activity finishes right after
        // the request is sent. The chat screen is started from the callback with the creation
        // result.
        talkLayout.setOnClickListener(v -> {
            ArrayList<String> userIds = new ArrayList<>();
            userIds.add(String.valueOf(item.getUserId()));
            userIds.add(PreferenceUtils.getUserId());
            GroupChannel.createChannelWithUserIds(
                    userIds, true, null, null, null, "DIRECT_MESSAGE",
                    new GroupChannel.GroupChannelCreateHandler() {
                        @Override
                        public void onResult(GroupChannel groupChannel, SendBirdException e) {
                            if (e != null) {
                                return;
                            }

                            Intent intent = GroupChannelActivity.Companion.createIntent(FriendRequestActivity.this, item.getTitle(), groupChannel.getCustomType(), groupChannel.getUrl());
                            startActivity(intent);
                        }
                    });

            dialog.dismiss();
            finish();
        });

        // On success the other user gets an updateFriend push and the statuses are refreshed. On
        // failure the dialog just closes.
        cancelRequestLayout.setOnClickListener(v -> {
            FriendDataSource.INSTANCE.cancelRequest(item.getUserId())
                    .subscribe(() -> {
                        dialog.dismiss();
                        PushClient pushClient = new PushClient(this);
                        ArrayList<String> receivers = new ArrayList<>();
                        receivers.add(String.valueOf(item.getUserId()));
                        pushClient.updateFriend(receivers).subscribe(response -> {}, error -> { error.printStackTrace(); });
                        updateFriendStatus();
                    }, error -> {
                        dialog.dismiss();
                    });
        });
    }

    /**
     * Starts two independent calls. The friend list rebuilds the server-side sets and reruns the
     * search from its first page. The SendBird blocked-user query reloads the blocked set from
     * preferences. Either may finish first.
     */
    final void updateFriendStatus() {
        FriendDataSource.INSTANCE.list().subscribe(listUsers -> {
            try {
                // Only the waiting, friend, denied and requested sets are rebuilt from the server.
                // The declined and blocked sets come back from preferences through loadCachedUserIds
                // below.
                cachedWaitingUserIds = new HashSet<>();
                cachedFriendIds = new HashSet<>();
                cachedDeniedUserIds = new HashSet<>();
                cachedRequestedUserIds = new HashSet<>();
                for (FriendList.FriendListData.FriendContainer friend : listUsers.getData().getFriends()) {
                    String id = String.valueOf(friend.getFriend().getId());
                    // Status codes 1, 2 and 3 go to the waiting, friend and denied sets; any other
                    // code leaves the id in none of them.
                    if (friend.getFriendStatusId() == 1) {
                        cachedWaitingUserIds.add(id);
                    } else if (friend.getFriendStatusId() == 2) {
                        cachedFriendIds.add(id);
                    } else if (friend.getFriendStatusId() == 3) {
                        cachedDeniedUserIds.add(id);
                    }
                }
                // Users who have sent a request to the current user form the requested set, which
                // getFriendStatus turns into REQUESTED.
                for (FriendList.FriendListData.RequestingUser requestUser : listUsers.getData().getRequestingUser()) {
                    cachedRequestedUserIds.add(String.valueOf(requestUser.getUser().getId()));
                }
                PreferenceUtils.setWaitingUserIds(cachedWaitingUserIds);
                PreferenceUtils.setFriendIds(cachedFriendIds);
                PreferenceUtils.setDeniedUserIds(cachedDeniedUserIds);
                PreferenceUtils.setRequestingUserIds(cachedRequestedUserIds);
                loadCachedUserIds();
                // Rerunning from the first page with the current text redraws every row with the
                // new statuses.
                initSearch(binding.searchInput.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, error -> {
            error.printStackTrace();
        });

        SendBird.createBlockedUserListQuery().next(new UserListQuery.UserListQueryResultHandler() {
            @Override
            public void onResult(List<User> list, SendBirdException e) {
                // The returned list and error are not used; only the set saved in preferences is
                // read again.
                cachedBlockUserIds = PreferenceUtils.getBlockedUserIds();
            }
        });
    }

    /**
     * Blocks the user on SendBird, then stores the id and refreshes the statuses so setUserInfo
     * drops that user from the results.
     */
    private void blockUser(String userId) {
        SendBird.blockUserWithUserId(userId, new SendBird.UserBlockHandler() {
            @Override
            public void onBlocked(User user, SendBirdException e) {
                // On error the refresh runs without storing the id, so the list is redrawn from
                // the state already saved.
                if (e != null) {
                    e.printStackTrace();
                    updateFriendStatus();
                    return;
                }

                // The id is stored before the refresh so that loadCachedUserIds picks it up. On
                // failure the refresh still runs, but nothing is stored.
                PreferenceUtils.addBlockedUserId(userId);
                updateFriendStatus();
            }
        });
    }
}
