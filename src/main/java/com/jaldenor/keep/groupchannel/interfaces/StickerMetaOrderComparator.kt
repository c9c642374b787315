/*
 * Orders sticker JSON objects by their integer "order" field, lowest first.
 */
package com.jaldenor.keep.groupchannel.interfaces

import org.json.JSONException
import org.json.JSONObject

internal object StickerMetaOrderComparator : Comparator<JSONObject> {

    override fun compare(json1: JSONObject, json2: JSONObject): Int {
        try {
            // Example: orders 2 and 5 give -3, so the first object sorts earlier.
            return json1.getInt("order") - json2.getInt("order")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // If either object lacks an integer order, the first is treated as greater.
        return 1
    }
}
