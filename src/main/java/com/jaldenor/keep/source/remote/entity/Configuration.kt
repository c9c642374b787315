/*
 * Gson model of the configuration response: a message plus sharing services, with icon, connect
 * link and connected flag, and categories.
 */
package com.jaldenor.keep.source.remote.entity

import com.google.gson.annotations.SerializedName

/**
 * Gson can leave a missing JSON field null, even though the Kotlin type is non-null.
 */
data class Configuration(
    val message: String,
    val data: ConfigurationData
) {
    data class ConfigurationData(
        @SerializedName("sns") val connectedServices: List<Service>,
        @SerializedName("category") val categories: List<Category>
    ) {
        data class Service(
            val id: String,
            @SerializedName("icon_url") val iconUrl: String,
            @SerializedName("connect_url") val connectUrl: String,
            val connected: Boolean
        )
        data class Category(
            val id: String,
            @SerializedName("display_name") val displayName: String
        )
    }
}
