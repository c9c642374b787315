/*
 * Wraps the friend endpoints of BeeeT.dataSource in Rx types that do the network work on a new
 * thread for each subscription and deliver on the Android main thread. Listing returns a Single,
 * and every change returns a Completable. All changes except request go through updateFriend and
 * differ only in the fixed integer passed with the user id. Nothing is sent until the caller
 * subscribes.
 */
package com.jaldenor.keep.source.remote

import com.jaldenor.keep.source.remote.base.BeeeT
import com.jaldenor.keep.source.remote.entity.FriendList
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

object FriendDataSource {
    fun list(): Single<FriendList> {
        return BeeeT.dataSource
            .friendList()
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun request(userId: Int): Completable {
        return BeeeT.dataSource
            .createFriend(userId)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The second argument is the only thing that tells these updateFriend calls apart, so changing
     * a number changes which operation the method performs.
     */
    fun removeFriend(userId: Int): Completable {
        return BeeeT.dataSource
            .updateFriend(userId, 1)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun acceptRequest(userId: Int): Completable {
        return BeeeT.dataSource
            .updateFriend(userId, 2)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun denyRequest(userId: Int): Completable {
        return BeeeT.dataSource
            .updateFriend(userId, 3)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun blockFriend(userId: Int): Completable {
        return BeeeT.dataSource
            .updateFriend(userId, 5)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun cancelRequest(userId: Int): Completable {
        return BeeeT.dataSource
            .updateFriend(userId, 0)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
