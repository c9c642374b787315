/*
 * Builds one shared client for the friends endpoints from ApiClient when the object is first
 * accessed.
 */
package com.jaldenor.keep.source.remote.base

import com.jaldenor.keep.source.ApiClient

object BeeeT {

    val dataSource: BeeeTRemoteDataSource = ApiClient.instance.create(BeeeTRemoteDataSource::class)
}
