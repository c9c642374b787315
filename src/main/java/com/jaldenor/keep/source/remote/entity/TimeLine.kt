package com.jaldenor.keep.source.remote.entity

import com.google.gson.annotations.SerializedName

/**
 * One page of /api/timeline. Gson fills it by reflection, like the other entities here.
 */
data class TimeLine(
    val message: String,
    val data: TimeLineData
) {
    data class TimeLineData(
        val pages: Page
    ) {
        data class Page(
            @SerializedName("current_page") val currentPage: Int,
            @SerializedName("next_page_url") val nextPageUrl: String?,
            @SerializedName("data") val pageData: List<PageData>
        ) {
            /**
             * postType is "article", "photo" or "company"; it chooses the row layout.
             */
            data class PageData(
                @SerializedName("post_type") val postType: String,
                @SerializedName("profile_pic") val profilePic: String,
                val nickname: String,
                val title: String,
                val content: String,
                val url: String,
                val cdate: String,
                val image: String,
                val type: String,
                @SerializedName("display_category_name") val displayCategoryName: String?,
                val category: String?,
                val tags: List<Tag>
            ) {
                data class Tag(
                    val name: String,
                    val url: String
                )

                fun isArticle() = postType == "article"

                fun isCompany() = postType == "company"
            }
        }
    }
}
