/*
 * Runs once a cancel-request call completes, then sends a friend-update push for the member
 * through PushClient. The push result goes to a BiConsumer, so the toast, dialog dismissal and
 * status refresh happen whether the push succeeds or fails.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.widget.Toast
import com.jaldenor.keep.R
import com.jaldenor.keep.common.PushClient
import io.reactivex.functions.Action
import io.reactivex.functions.BiConsumer
import org.json.JSONObject

class CancelRequestAction(listener: CancelRequestClickListener) : Action {

    val listener: CancelRequestClickListener

    init {
        this.listener = listener
    }

    override fun run() {
        PushClient(listener.activity).updateFriend(arrayListOf(listener.item.userId))
                .subscribe(object : BiConsumer<JSONObject, Throwable> {
                    override fun accept(obj: JSONObject?, e: Throwable?) {
                        if (e != null) {
                            e.printStackTrace() // Push 呼叫失敗，開發測試時可以看 Error log
                        }
                        // Runs for both push outcomes; a failed push only leaves a stack trace.
                        Toast.makeText(listener.activity, listener.activity.getString(R.string.cancel), Toast.LENGTH_LONG).show()
                        listener.profileDialog.dismiss()
                        listener.activity.updateFriendStatus()
                    }
                })
    }
}
