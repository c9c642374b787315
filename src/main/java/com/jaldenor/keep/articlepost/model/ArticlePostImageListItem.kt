/*
 * Holds one image's local URI string, and items with equal URIs compare equal.
 */
package com.jaldenor.keep.articlepost.model

data class ArticlePostImageListItem(
    val localUri: String
)
