/*
 * Declares the friends HTTP calls: a GET that returns the list, plus form-encoded POST and PUT
 * calls whose Completable reports only success or failure.
 */
package com.jaldenor.keep.source.remote.base

import com.jaldenor.keep.source.remote.entity.FriendList

import io.reactivex.Completable
import io.reactivex.Single

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT

interface BeeeTRemoteDataSource {

    @GET("/api/friends")
    fun friendList(
    ) : Single<FriendList>

    @FormUrlEncoded
    @POST("/api/friends")
    fun createFriend(
        @Field("friend_id") userId: Int
    ) : Completable

    @FormUrlEncoded
    @PUT("/api/friends")
    fun updateFriend(
        @Field("friend_id") userId: Int,
        @Field("friend_status_id") friendStatusId: Int
    ) : Completable
}
