/*
 * Shared success handler for the friend-request push; it ignores the returned JSON.
 */
package com.jaldenor.keep.groupchannel.interfaces

import io.reactivex.functions.Consumer
import org.json.JSONObject

object RequestFriendSuccessConsumer : Consumer<JSONObject> {
    override fun accept(jsonObject: JSONObject) {}
}
