/*
 * Shows a list of users and passes row taps back to the caller. The caller fills mUsers with
 * clearUserList and addAllUserList, then must notify the adapter, since neither method does.
 * onBindViewHolder reads mUsers by position. Each UserHolder binds one item, picking the avatar
 * source and turning the item's friend status into a label through relationText.
 */
package com.jaldenor.keep.friendrequest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldenor.keep.R;
import com.jaldenor.keep.friendrequest.model.FriendRequestItem;
import com.jaldenor.keep.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists found users with the list_item_friend_request_user row: avatar, name and the user's
 * relation. A tap on a row reports its item to the listener.
 */
public class FriendRequestUserListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    /**
     * Owned by the adapter: addAllUserList copies the elements in, so the caller's list can change
     * afterwards without affecting the rows.
     */
    private List<FriendRequestItem> mUsers = new ArrayList<>();
    /**
     * Read when a row is tapped, not when it is bound, so it can be set after the rows exist.
     */
    private OnItemClickListener mListener;

    public FriendRequestUserListAdapter(Context context) {
        this.mContext = context;
    }

    public interface OnItemClickListener {
        void onItemClick(View view, FriendRequestItem item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    public void clearUserList() {
        mUsers.clear();
    }

    public void addAllUserList(List<FriendRequestItem> users) {
        mUsers.addAll(users);
    }

    private class UserHolder extends RecyclerView.ViewHolder {

        private ImageView iconImage;
        private TextView nameText;
        private TextView relationText;

        UserHolder(View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.image_view_friend_request_user_icon);
            nameText = itemView.findViewById(R.id.text_view_friend_request_user_name);
            relationText = itemView.findViewById(R.id.text_view_friend_request_user_relation);
        }

        private void bind(final FriendRequestItem item) {
            nameText.setText(item.getTitle());
            // An empty avatar URL falls back to the bundled default icon.
            if (item.getAvatarUrl().isEmpty()) {
                ImageUtils.displayRoundImageFromRes(mContext, R.drawable.usericon_default, iconImage);
            } else {
                ImageUtils.displayRoundImageFromUrl(mContext, item.getAvatarUrl(), iconImage);
            }
            relationText.setText(relationText(item));

            // Set again on each bind, so a recycled row reports the item it now shows, not an
            // earlier one.
            itemView.setOnClickListener((v) -> {
                mListener.onItemClick(v, item);
            });
        }
    }

    /**
     * BLOCKED is a request of this user's that the other side denied, shown like one still sent.
     */
    private String relationText(FriendRequestItem item) {
        switch (item.getFriendStatus()) {
            case FRIEND:
                return mContext.getString(R.string.friend);
            case WAITING:
            case BLOCKED:
                return mContext.getString(R.string.already_requested);
            case REQUESTED:
                return mContext.getString(R.string.requests);
            case DECLINE:
                return mContext.getString(R.string.deny);
            // Any other status shows no label.
            default:
                return "";
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_friend_request_user, parent, false);
        return new UserHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((UserHolder) holder).bind(mUsers.get(position));
    }

    @Override
    public int getItemCount() {
        // Rows come only from mUsers, so a cleared list shows nothing until users are added again
        // and the adapter is notified.
        return mUsers.size();
    }
}
