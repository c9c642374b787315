/*
 * Gson-mapped photo upload response: a message plus a ticket read from the "uticket" key.
 */
package com.jaldenor.keep.source.remote.entity

import com.google.gson.annotations.SerializedName

data class UploadPhoto(
    val message: String,
    val data: Ticket
){
    data class Ticket(
        @SerializedName("uticket")
        val value: String
    )
}
