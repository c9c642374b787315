/*
 * Error path for the deny call: closes the dialog and shows the unknown-error toast, leaving both
 * ID sets and their saved copies as they were.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.widget.Toast
import com.jaldenor.keep.R
import io.reactivex.functions.Consumer

class DenyRequestErrorConsumer(listener: DenyRequestClickListener) : Consumer<Throwable> {

    val listener: DenyRequestClickListener

    init {
        this.listener = listener
    }

    override fun accept(throwable: Throwable) {
        listener.profileDialog.dismiss()
        Toast.makeText(listener.activity, listener.activity.getString(R.string.unknown_error), Toast.LENGTH_LONG).show()
    }
}
