/*
 * Stateless button callback that dismisses whichever dialog invoked it; as an object, one instance
 * serves every dialog that uses it.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog

internal object DismissDialogCallback : MaterialDialog.SingleButtonCallback {

    override fun onClick(dialog: MaterialDialog, action: DialogAction) {
        dialog.dismiss()
    }
}
