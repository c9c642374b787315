package com.jaldenor.keep.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.jaldenor.keep.BuildConfig;

import java.io.File;

/**
 * Intents for taking a photo and for picking images or videos.
 */
public class MediaSelector {

    // Declared on the FileProvider in AndroidManifest.xml.
    private static final String FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";

    /**
     * The camera writes the photo into file, which it reaches through a FileProvider content URI.
     */
    public static Intent createCameraIntent(Context context, File file) {
        Uri uri = FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
        return new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Several images; the result carries them in clipData, or a single one in data.
     */
    public static Intent createImageMultipleIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*")
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    }

    /**
     * One image, opened as a document so that its read permission can be kept across restarts
     * (the chat background).
     */
    public static Intent createSingleIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("image/*");
    }

    /**
     * One image or one video.
     */
    public static Intent createSingleWithVideoIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
    }
}
