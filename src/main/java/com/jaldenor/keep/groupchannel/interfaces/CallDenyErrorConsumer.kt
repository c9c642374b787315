/*
 * Error handler for a deny call: on any failure it only dismisses the given dialog and drops the
 * error.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.afollestad.materialdialogs.MaterialDialog

import io.reactivex.functions.Consumer

internal class CallDenyErrorConsumer(
    private val dialog: MaterialDialog
) : Consumer<Throwable> {

    override fun accept(e: Throwable) {
        dialog.dismiss()
    }
}
