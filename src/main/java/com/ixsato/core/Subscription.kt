package com.ixsato.core

import java.io.UnsupportedEncodingException
import java.net.URLEncoder

/** A bare subscription token (no scheme). */
internal val TOKEN = Regex("[A-Za-z0-9_-]{8,}")

/**
 * Convert the `expire=` unix timestamp of a `Subscription-Userinfo` header into a UTC
 * calendar date, or `null` when it is missing or not positive.
 */
fun expiryFromUserinfo(header: String?): String? {
    if (header.isNullOrBlank()) return null
    val seconds = Regex("""(?:^|;)\s*expire=(\d+)""").find(header)
        ?.groupValues?.get(1)?.toLongOrNull()
        ?: return null
    if (seconds <= 0) return null
    return formatUtcDate(seconds)
}

/**
 * Readable form of a stored expiry: the leading `YYYY-MM-DD` date when present, else the
 * first 16 characters, else a blank string.
 */
fun displayDate(raw: String?): String {
    if (raw.isNullOrBlank()) return ""
    val head = raw.take(10)
    return if (head.length == 10 && head[4] == '-' && head[7] == '-') head else raw.take(16)
}

/** Format unix seconds as a UTC calendar date using a days-to-civil conversion. */
fun formatUtcDate(epochSeconds: Long): String {
    var days = epochSeconds.floorDiv(86_400L)
    days += 719_468
    if (days < 0) days -= 146_096
    val era = days.floorDiv(146_097)
    val doe = (days - era * 146_097).toInt()
    val yoe = (doe - doe / 1_460 + doe / 36_524 - doe / 146_096) / 365
    var year = yoe + era.toInt() * 400
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    val mp = (5 * doy + 2) / 153
    val day = doy - (153 * mp + 2) / 5 + 1
    val month = if (mp < 10) mp + 3 else mp - 9
    if (month <= 2) year += 1
    return "%04d-%02d-%02d".format(year, month, day)
}

/** Percent-encode a pairing code for use as a single path segment. */
@Throws(UnsupportedEncodingException::class)
fun encodePath(value: String): String =
    URLEncoder.encode(value, Charsets.UTF_8.name()).replace("+", "%20")
