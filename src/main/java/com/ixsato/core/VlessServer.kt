package com.ixsato.core

/** One VLESS node as read from its share link; [id] is [serverId] of its connection fields. */
data class VlessServer(
    val id: String,
    val name: String,
    val uri: String,
    val uuid: String,
    val host: String,
    val port: Int,
    val encryption: String,
    val flow: String,
    val security: String,
    val type: String,
    val sni: String,
    val fp: String,
    val pbk: String,
    val sid: String,
    val spx: String,
    val path: String,
    val hostHeader: String,
    val mode: String,
    val headerType: String,
)
