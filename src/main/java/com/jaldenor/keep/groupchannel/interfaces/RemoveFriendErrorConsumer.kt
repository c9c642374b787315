/*
 * Error path for the remove call: it only shows the unknown-error toast, because the click handler
 * has already dismissed the dialog.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.widget.Toast
import com.jaldenor.keep.R
import io.reactivex.functions.Consumer

class RemoveFriendErrorConsumer(listener: RemoveFriendClickListener) : Consumer<Throwable> {

    val listener: RemoveFriendClickListener

    init {
        this.listener = listener
    }

    override fun accept(throwable: Throwable) {
        Toast.makeText(listener.activity, listener.activity.getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
    }
}
