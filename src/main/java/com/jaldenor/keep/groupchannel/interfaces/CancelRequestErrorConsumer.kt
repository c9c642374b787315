/*
 * Error path for the cancel call: shows the unknown-error toast and closes the dialog, without the
 * push or the friend-status refresh that CancelRequestAction performs.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.widget.Toast
import com.jaldenor.keep.R
import io.reactivex.functions.Consumer

class CancelRequestErrorConsumer(listener: CancelRequestClickListener) : Consumer<Throwable> {

    val listener: CancelRequestClickListener

    init {
        this.listener = listener
    }

    override fun accept(throwable: Throwable) {
        Toast.makeText(listener.activity, listener.activity.getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
        listener.profileDialog.dismiss()
    }
}
