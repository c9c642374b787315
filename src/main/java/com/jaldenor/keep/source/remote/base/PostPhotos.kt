/*
 * Request body for posting photos, which Gson writes with the JSON keys uticket and sns.
 */
package com.jaldenor.keep.source.remote.base

import com.google.gson.annotations.SerializedName

data class PostPhotos(
    @SerializedName("uticket") val tickets: List<String>,
    val comment: String,
    @SerializedName("sns") val sharingServices: List<String>
)
