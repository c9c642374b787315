/*
 * Declares the calls for uploading a photo, posting photos, paging the timeline, posting an
 * article and reading configuration, each exposed through RxJava.
 */
package com.jaldenor.keep.source.remote.base

import com.jaldenor.keep.source.remote.entity.Configuration
import com.jaldenor.keep.source.remote.entity.TimeLine
import com.jaldenor.keep.source.remote.entity.UploadPhoto

import io.reactivex.Completable
import io.reactivex.Single

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Query

interface SOPRemoteDataSource {

    @Multipart
    @POST("/api/upload")
    fun uploadPhoto(
        @Part file: MultipartBody.Part
    ) : Single<UploadPhoto>

    @POST("/api/picture")
    fun postPhotos(
        @Body postPhotos: PostPhotos
    ) : Completable

    @GET("/api/timeline")
    fun timeline(
        @Query("friends") friends: Int,
        @Query("company") company: Int,
        @Query("page") page: Int,
        @Query("search") search: String
    ) : Single<TimeLine>

    /**
     * Without this annotation, Kotlin exposes Map<String, RequestBody> to Java as a wildcard type,
     * which Retrofit rejects for parameters.
     */
    @Multipart
    @POST("/api/page")
    @JvmSuppressWildcards
    fun postArticle(
        @Part images: List<MultipartBody.Part>,
        @Part("sns[]") sharingServices: List<RequestBody>,
        @PartMap requestData: Map<String, RequestBody>
    ) : Completable

    @GET("/api/config")
    fun configuration(
    ) : Single<Configuration>
}
