/*
 * Shows users as blocked-user rows in a RecyclerView, where tapping a row's unblock text hands
 * that User to the listener set through setOnItemSelectedListener. Callers fill the list with
 * setUserList or addLast. unblock asks SendBird to unblock an id and, once SendBird confirms,
 * drops the user, clears the stored blocked id and sends a friend accept request. Every list
 * change ends in notifyDataSetChanged, so the whole list rebinds.
 */
package com.jaldenor.keep.groupchannel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldenor.keep.R;
import com.jaldenor.keep.jpush.Logger;
import com.jaldenor.keep.source.remote.FriendDataSource;
import com.jaldenor.keep.utils.ImageUtils;
import com.jaldenor.keep.utils.PreferenceUtils;
import com.sendbird.android.SendBird;
import com.sendbird.android.SendBirdException;
import com.sendbird.android.User;

import java.util.ArrayList;
import java.util.List;

public class SelectableUserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private List<User> mUsers;
    private OnItemSelectedListener mItemSelectedListener;
    private boolean mIsBlockedList;
    /**
     * Holds only the most recently created holder, because each onCreateViewHolder call overwrites
     * it.
     */
    private SelectableUserHolder mSelectableUserHolder;

    public SelectableUserListAdapter(Context context, boolean isBlockList) {
        this.mContext = context;
        this.mUsers = new ArrayList<>();
        this.mIsBlockedList = isBlockList;
    }

    public void setOnItemSelectedListener(final OnItemSelectedListener l) {
        mItemSelectedListener = l;
    }

    public interface OnItemSelectedListener {
        void onItemSelected(User user);
    }

    /**
     * Keeps the caller's list itself rather than a copy, so addLast and unblock later change that
     * same list. The list must be mutable and non-null, since getItemCount calls size on it.
     */
    public void setUserList(List<User> users) {
        mUsers = users;
        notifyDataSetChanged();
    }

    private class SelectableUserHolder extends RecyclerView.ViewHolder {

        private TextView nameText;
        private TextView idText;
        private ImageView profileImage;
        private TextView unblockText;

        public SelectableUserHolder(View itemView, boolean isBlockedList) {
            super(itemView);
            // Rows are never recycled, so every position gets a fresh holder from
            // onCreateViewHolder instead of a rebound one.
            setIsRecyclable(false);

            // Writes the adapter's flag, not a holder field, so each new holder sets
            // mIsBlockedList again to the value passed in.
            mIsBlockedList = isBlockedList;

            nameText = itemView.findViewById(R.id.text_view_user_nickname);
            idText = itemView.findViewById(R.id.text_view_user_login);
            profileImage = itemView.findViewById(R.id.image_view_blocking_user_icon);
            unblockText = itemView.findViewById(R.id.text_view_unblock);
        }

        private void bind(Context context, final User user, final OnItemSelectedListener l) {

            nameText.setText(user.getNickname());
            // The second text shows the user's "loginUsername" metadata entry rather than the
            // SendBird user id.
            idText.setText(user.getMetaData("loginUsername"));
            Logger.d("LALA","loginUsername" + user.getMetaData("loginUsername"));
            ImageUtils.displayRoundImageFromUrl(context, user.getProfileUrl(), profileImage);

            // The listener is captured at bind time; if none was set before the tap, calling it
            // throws.
            unblockText.setOnClickListener((v) -> {
                l.onItemSelected(user);
            });

        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_blocking_user, parent, false);

        mSelectableUserHolder = new SelectableUserHolder(view, mIsBlockedList);
        return mSelectableUserHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((SelectableUserHolder) holder).bind(mContext, mUsers.get(position), mItemSelectedListener);
    }

    @Override
    public int getItemCount() {
        return mUsers.size();
    }


    public void addLast(User user) {
        mUsers.add(user);
        notifyDataSetChanged();
    }

    public void unblock(String userId) {
        SendBird.unblockUserWithUserId(userId, new SendBird.UserUnblockHandler() {
            @Override
            public void onUnblocked(SendBirdException e) {
                // On any SendBird error the list, preferences and friend state stay as they were,
                // and no refresh happens.
                if (e != null) {
                    return;
                }

                // The break means only the first entry with a matching id is removed; for example,
                // with ids [7, 9, 7], unblocking 7 leaves [9, 7].
                for (int i = 0; i < mUsers.size(); i++) {
                    User user = mUsers.get(i);
                    if (userId.equals(user.getUserId())) {
                        PreferenceUtils.removeBlockedUserId(user.getUserId());
                        mUsers.remove(i);


                        // Needs the SendBird user id to parse as a decimal int, or Integer.valueOf
                        // throws. Both result handlers are empty, so the request's outcome is not
                        // reported, and the row is already gone either way.
                        FriendDataSource.INSTANCE.acceptRequest(Integer.valueOf(user.getUserId()))
                                .subscribe(
                                        () -> {

                                        }, throwable -> {

                                        });

                        break;
                    }
                }

                // Runs even when no id matched, rebinding the whole list.
                notifyDataSetChanged();
            }
        });
    }
}
