/*
 * Error path for the approve call: closes the profile dialog, then shows a generic unknown-error
 * toast, leaving the decline set and friend status untouched.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.widget.Toast
import com.jaldenor.keep.R
import io.reactivex.functions.Consumer

class ApproveRequestErrorConsumer(listener: ApproveRequestClickListener) : Consumer<Throwable> {

    val listener: ApproveRequestClickListener

    init {
        this.listener = listener
    }

    override fun accept(throwable: Throwable) {
        listener.profileDialog.dismiss()
        Toast.makeText(listener.activity, listener.activity.getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
    }
}
