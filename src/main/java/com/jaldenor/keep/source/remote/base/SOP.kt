/*
 * Builds one shared client for the upload, post, timeline and config endpoints when first
 * accessed.
 */
package com.jaldenor.keep.source.remote.base

import com.jaldenor.keep.source.ApiClient

object SOP {

    val dataSource: SOPRemoteDataSource = ApiClient.instance.create(SOPRemoteDataSource::class)
}
