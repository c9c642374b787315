/*
 * Turns a list of StickerListItem entries into list_item_sticker rows: onCreateViewHolder inflates
 * a row and caches its ImageView in a StickerHolder, then onBindViewHolder loads the entry's
 * sticker URL into that view and attaches the tap handler. getItemCount and every bind read the
 * caller's list directly.
 */
package com.jaldenor.keep.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.jaldenor.keep.R;
import com.jaldenor.keep.utils.ImageUtils;

import java.util.ArrayList;

/**
 * The grid of one sticker group. The context must implement OnStickerClickListener; a tapped
 * sticker reports its URL to it.
 */
public class StickerRecyclerAdapter extends RecyclerView.Adapter<StickerRecyclerAdapter.StickerHolder> {

    private Context mContext;
    /**
     * Held by reference, not copied, so the caller's later edits reach this list, though the grid
     * redraws only once the adapter is notified.
     */
    private ArrayList<StickerListItem> mItems;
    private OnStickerClickListener mListener;

    public StickerRecyclerAdapter(Context context, ArrayList<StickerListItem> items) {
        this.mContext = context;
        this.mItems = items;
        // The cast happens here, so a context lacking OnStickerClickListener throws
        // ClassCastException at construction rather than on the first tap.
        this.mListener = (OnStickerClickListener) context;
    }

    public interface OnStickerClickListener {
        void onStickerInteraction(String url);
    }

    public static class StickerHolder extends RecyclerView.ViewHolder {

        private ImageView stickerImage;

        StickerHolder(View itemView) {
            super(itemView);
            stickerImage = itemView.findViewById(R.id.image_view_sticker);
        }
    }

    @Override
    public StickerHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_sticker, parent, false);
        return new StickerHolder(view);
    }

    @Override
    public void onBindViewHolder(StickerHolder holder, int position) {
        final StickerListItem item = mItems.get(position);
        ImageUtils.displayImageFromUrlWithoutPlaceholder(mContext, item.getStickerUrl(), holder.stickerImage, null);
        // item is final, so the lambda keeps this position's entry; setOnClickListener replaces
        // whatever listener a recycled row had from its previous bind.
        holder.itemView.setOnClickListener((v) -> mListener.onStickerInteraction(item.getStickerUrl()));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
