/*
 * Fetches the configuration from SOP.dataSource as a Single. The call runs on a new thread, the
 * result is delivered on the Android main thread, and nothing is sent until subscription.
 */
package com.jaldenor.keep.source.remote

import com.jaldenor.keep.source.remote.base.SOP
import com.jaldenor.keep.source.remote.entity.Configuration
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object ConfigurationDataSource {
    fun list(): Single<Configuration> {
        return SOP.dataSource
            .configuration()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
