/*
 * One HTTP request and response exchange, returned whole as an HttpResult.
 */
package com.ixsato.core

interface HttpTransport {
    fun exchange(method: String, url: String, body: String?, headers: Map<String, String>): HttpResult
}
