/*
 * Success handler for a deny call: when a JSON response arrives it dismisses the given dialog and
 * ignores the response body.
 */
package com.jaldenor.keep.groupchannel.interfaces

import com.afollestad.materialdialogs.MaterialDialog

import io.reactivex.functions.Consumer

import org.json.JSONObject

internal class CallDenySuccessConsumer(
    private val dialog: MaterialDialog
) : Consumer<JSONObject> {

    override fun accept(json: JSONObject) {
        dialog.dismiss()
    }
}
