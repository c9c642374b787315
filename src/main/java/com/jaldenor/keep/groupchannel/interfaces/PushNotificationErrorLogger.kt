/*
 * Rx BiConsumer for a JSON result or an error: it ignores the JSON and prints the stack trace only
 * when a throwable is passed.
 */
package com.jaldenor.keep.groupchannel.interfaces

import io.reactivex.functions.BiConsumer

import org.json.JSONObject

internal object PushNotificationErrorLogger : BiConsumer<JSONObject, Throwable> {

    override fun accept(json: JSONObject?, e: Throwable?) {
        e?.printStackTrace()
    }
}
