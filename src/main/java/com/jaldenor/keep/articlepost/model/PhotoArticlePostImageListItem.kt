package com.jaldenor.keep.articlepost.model

import java.io.File

/**
 * Not a data class, so equality is identity, which the last-item check relies on.
 */
class PhotoArticlePostImageListItem(
    val localFileUri: String,

    // Jpeg file created from localFileUri, used for uploading
    var localFile: File? = null,

    // Ticket returned by a successful upload
    var ticket: String = "",

    // Upload status of the image
    var uploadStatus: UploadStatus = UploadStatus.WAITING
)
