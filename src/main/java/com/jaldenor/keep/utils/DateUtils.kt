/*
 * Turns epoch-millisecond timestamps and server date strings into display text. Time and date
 * output follows the device's locale settings, taken from the Context once at construction.
 * formatReceivedAt picks among time-only, a "yesterday" string or date-only, depending on how the
 * timestamp's calendar day relates to today. The timeline methods re-format string dates, and one
 * of them converts a UTC value to Asia/Shanghai wall time.
 */
package com.jaldenor.keep.utils

import android.content.Context
import com.jaldenor.keep.R
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import org.joda.time.DateTimeZone
import org.joda.time.format.DateTimeFormat

class DateUtils(val context: Context) {
    /**
     * Locale- and 12/24-hour-aware time formatter from the user's system settings.
     */
    private val timeFormat: DateFormat = android.text.format.DateFormat.getTimeFormat(context)
    private val dateFormat: DateFormat = android.text.format.DateFormat.getDateFormat(context)
    /**
     * Renders a day as yyyyMMdd digits, so its Int value is equal for two timestamps only when
     * they fall on the same calendar day in the default zone.
     */
    private val compareDateFormat = SimpleDateFormat("yyyyMMdd")

    fun formatTime(timestamp: Long): String = timeFormat.format(timestamp)

    fun formatDate(timestamp: Long): String = dateFormat.format(timestamp)

    /**
     * Compares the locale short-date strings, so the time of day is ignored.
     */
    fun hasSameDate(timestampFirst: Long, timestampSecond: Long): Boolean =
        dateFormat.format(timestampFirst) == dateFormat.format(timestampSecond)

    fun formatReceivedAt(timestamp: Long): String {
        // A zero timestamp counts as "no value" and yields an empty string instead of the epoch
        // date.
        if (timestamp == 0L) {
            return ""
        }
        val formatTimestamp = compareDateFormat.format(timestamp).toInt()
        val now = compareDateFormat.format(System.currentTimeMillis()).toInt()
        // Calendar day before today, so month and year boundaries are handled
        val yesterdayCalendar = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        val yesterday = compareDateFormat.format(yesterdayCalendar.time).toInt()
        // Today shows only the time, yesterday shows the resource string, and any other day,
        // including future ones, shows the locale date.
        return when (formatTimestamp) {
            now -> timeFormat.format(timestamp)
            yesterday -> context.getString(R.string.yesterday)
            else -> dateFormat.format(timestamp)
        }
    }

    /**
     * Reformats "yyyy-MM-dd HH:mm:ss" to "yyyy/MM/dd HH:mm", dropping seconds; no zone conversion
     * is applied.
     */
    fun formatTimelineDate(time: String): String {
        val dateParser = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
        val date = dateParser.parse(time)
        val format = SimpleDateFormat("yyyy/MM/dd HH:mm")
        return format.format(date)
    }

    fun formatTimelineDateFromUTC(time: String): String {
        val curDateTimeZone = DateTimeZone.forID("Asia/Shanghai")
        val inputFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss.SSSSSS")
        val outputFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss")

        // withZoneRetainFields keeps the parsed clock fields and only relabels them as UTC, so the
        // input is read as UTC whatever the default zone is.
        val date = inputFormatter.parseDateTime(time)
            .withZoneRetainFields(DateTimeZone.UTC)

        // withZone moves the same instant into Shanghai wall time, and the output pattern drops
        // the fractional seconds.
        return date.withZone(curDateTimeZone).toString(outputFormatter)
    }
}
