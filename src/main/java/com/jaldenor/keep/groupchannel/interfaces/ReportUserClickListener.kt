/*
 * Opens a confirmation dialog when the report control for a member is tapped. Confirming hands off
 * to ReportUserConfirmCallback, which reads the activity, member and profile dialog from this
 * listener, while cancelling only dismisses the confirmation.
 */
package com.jaldenor.keep.groupchannel.interfaces

import android.view.View

import com.afollestad.materialdialogs.MaterialDialog
import com.jaldenor.keep.R
import com.jaldenor.keep.groupchannel.model.MemberListItem

class ReportUserClickListener internal constructor(
    val activity: GroupChannelActivity,
    val item: MemberListItem,
    val profileDialog: MaterialDialog
) : View.OnClickListener {

    override fun onClick(view: View) {
        MaterialDialog.Builder(activity)
            .title(activity.getString(R.string.report))
            .content(activity.getString(R.string.report_explain))
            .positiveText(activity.getString(R.string.report))
            .negativeText(activity.getString(R.string.cancel))
            .onPositive(ReportUserConfirmCallback(this))
            .onNegative(DismissDialogCallback)
            .show()
    }
}
