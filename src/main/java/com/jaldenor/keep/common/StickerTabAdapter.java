/*
 * Binds StickerTabItem entries into list_item_sticker_tab rows: each TabHolder keeps its
 * ImageView, and each bind loads the tab icon from getUrl while a tap reports getKey, so the shown
 * image and the reported key come from two separate item fields.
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
 * The row of sticker group icons. The context must implement OnStickerClickListener; a tapped tab
 * reports its key to it.
 */
public class StickerTabAdapter extends RecyclerView.Adapter<StickerTabAdapter.TabHolder> {

    private Context mContext;
    private ArrayList<StickerTabItem> mItems;
    private OnStickerClickListener mListener;

    public StickerTabAdapter(Context context, ArrayList<StickerTabItem> items) {
        this.mContext = context;
        this.mItems = items;
        // Casting in the constructor makes a context without OnStickerClickListener fail with
        // ClassCastException as soon as the adapter is built.
        this.mListener = (OnStickerClickListener) context;
    }

    public interface OnStickerClickListener {
        void onStickerTabInteraction(String key);
    }

    public static class TabHolder extends RecyclerView.ViewHolder {

        private ImageView iconImage;

        TabHolder(View itemView) {
            super(itemView);
            iconImage = itemView.findViewById(R.id.image_view_sticker_tab);
        }
    }

    @Override
    public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params used during inflation.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_sticker_tab, parent, false);
        return new TabHolder(view);
    }

    @Override
    public void onBindViewHolder(TabHolder holder, int position) {
        final StickerTabItem item = mItems.get(position);
        ImageUtils.displayImageFromUrlWithoutPlaceholder(mContext, item.getUrl(), holder.iconImage, null);
        // The listener is reset on each bind, so a recycled row reports its current item's key,
        // not the key of the item it first showed.
        holder.itemView.setOnClickListener((v) -> mListener.onStickerTabInteraction(item.getKey()));
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }
}
