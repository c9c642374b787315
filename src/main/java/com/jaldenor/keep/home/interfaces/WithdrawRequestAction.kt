/*
 * Runs once a friend request has been cancelled. It asks PushClient to update the friend with the
 * item's user id. On success it shows the cancel toast; on failure it prints the stack trace. In
 * both cases it then hands the screen back to the user through the listener's shared fragment and
 * dialog.
 */
package com.jaldenor.keep.home.interfaces

import android.widget.Toast

import com.jaldenor.keep.R
import com.jaldenor.keep.common.PushClient

import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer

import org.json.JSONObject

internal class WithdrawRequestAction(internal val owner: WithdrawRequestClickListener) : Action {
    override fun run() {
        PushClient(owner.safeContext).updateFriend(arrayListOf(owner.item.userId))
                .subscribe(object : BiConsumer<JSONObject, Throwable> {
                    override fun accept(json: JSONObject?, e: Throwable?) {
                        if (e != null) {
                            e.printStackTrace()
                        } else {
                            Toast.makeText(owner.safeContext, owner.safeContext.getString(R.string.cancel), Toast.LENGTH_LONG).show()
                        }

                        // These steps run on both branches, so the list is clickable again and the
                        // dialog closes whether or not the push update succeeded.
                        owner.fragment.isCellClickable = true
                        owner.dialog.dismiss()
                        owner.fragment.refreshView()
                    }
                })
    }
}
