/*
 * Holds one HTTP response; header matches names case-insensitively and returns the first value, or
 * null.
 */
package com.ixsato.core

data class HttpResult(val status: Int, val body: String, val headers: Map<String, List<String>> = emptyMap()) {
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, true) && it.value.isNotEmpty() }?.value?.first()
}
