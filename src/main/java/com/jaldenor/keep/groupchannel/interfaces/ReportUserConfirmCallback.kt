/*
 * Sends a report about a member once the user confirms. It calls the activity's apiClient.report
 * with the member's numeric id and the current channel URL, then shows a short toast for success
 * or failure.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.R

import io.reactivex.functions.Consumer

import org.json.JSONObject

internal class ReportUserConfirmCallback(
    private val listener: ReportUserClickListener
) : MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        // A non-numeric user id throws NumberFormatException here, before the report call is made.
        listener.activity.apiClient.report(listener.item.userId.toInt(), listener.activity.mChannelUrl)
            .subscribe(object : Consumer<JSONObject> {
                override fun accept(json: JSONObject) {
                    Toast.makeText(listener.activity,
                            listener.activity.getString(R.string.reported),
                            Toast.LENGTH_SHORT).show()
                    // On success both the profile dialog and the confirmation close, because the
                    // report is finished.
                    listener.profileDialog.dismiss()
                    dialog.dismiss()
                }
            }, object : Consumer<Throwable> {
                override fun accept(e: Throwable) {
                    Toast.makeText(listener.activity,
                            listener.activity.getString(R.string.unknown_error),
                            Toast.LENGTH_SHORT).show()
                    // On failure only the confirmation closes, so the profile dialog stays open
                    // and the user can try again.
                    dialog.dismiss()
                }
            })
    }
}
