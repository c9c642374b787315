/*
 * States of one image upload: WAITING by default, then UPLOADING, SUCCESS or FAILED.
 */
package com.jaldenor.keep.articlepost.model

enum class UploadStatus {
    SUCCESS, FAILED, UPLOADING, WAITING
}
