package com.jaldenor.keep.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.DrawableRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.jaldenor.keep.R;

import java.util.List;

/**
 * Static Glide loaders for the app's images. Round images and images with a placeholder show
 * usericon_default until the load ends, and also when it fails.
 */
public class ImageUtils {

    private static final int ROUNDED_CORNER_RADIUS_DP = 8;

    public static void displayRoundImageFromUrl(Context context, String url, ImageView imageView) {
        Glide.with(context)
                .load(url)
                .apply(RequestOptions.circleCropTransform().placeholder(R.drawable.usericon_default))
                .into(imageView);
    }

    public static void displayRoundImageFromRes(Context context, @DrawableRes int resId, ImageView imageView) {
        Glide.with(context)
                .load(resId)
                .apply(RequestOptions.circleCropTransform())
                .into(imageView);
    }

    public static void displayImageFromUrl(Context context, String url, ImageView imageView,
                                           RequestListener<Drawable> listener) {
        Glide.with(context)
                .load(url)
                .apply(RequestOptions.placeholderOf(R.drawable.usericon_default))
                .listener(listener)
                .into(imageView);
    }

    public static void displayImageFromUrlWithoutPlaceholder(Context context, String url, ImageView imageView,
                                                             RequestListener<Drawable> listener) {
        Glide.with(context)
                .load(url)
                .listener(listener)
                .into(imageView);
    }

    /**
     * The uri is a content URI or a file URI string.
     */
    public static void displayRoundedCornersImage(Context context, String uri, ImageView imageView) {
        int radius = (int) (ROUNDED_CORNER_RADIUS_DP * context.getResources().getDisplayMetrics().density);
        Glide.with(context)
                .load(uri)
                .apply(RequestOptions.bitmapTransform(new MultiTransformation<>(
                        new CenterCrop(), new RoundedCorners(radius))))
                .into(imageView);
    }

    public static void loadImageToTarget(Context context, String url, SimpleTarget<Bitmap> target) {
        Glide.with(context)
                .asBitmap()
                .load(url)
                .into(target);
    }

    /**
     * Fills Glide's caches so later loads of these URLs need no download.
     */
    public static void preloadImages(Context context, List<String> urls) {
        for (String url : urls) {
            Glide.with(context).load(url).preload();
        }
    }
}
