package com.ixsato.core

/** Map a server to its quick-choice location by its name, or `null` if none matches. */
fun quickSlot(server: VlessServer): QuickServer? {
    val name = server.name.lowercase()
    val flag = name.substringBefore("(").trim()
    return when {
        "🇷🇺" in flag || "russia" in flag || "россия" in flag || name.startsWith("ru") ->
            if ("резерв" in flag || "backup" in flag || server.type == "ws" && "основн" !in flag && "primary" !in flag)
                QuickServer.RUSSIA_BACKUP else QuickServer.RUSSIA_PRIMARY
        "🇦🇪" in flag || "uae" in flag || "оаэ" in flag -> QuickServer.UAE
        "🇩🇪" in flag || "germany" in flag || "германия" in flag -> QuickServer.GERMANY
        else -> null
    }
}

/** Stable user-facing order: RU → RU backup → UAE → Germany, unclassified nodes last. */
fun orderedServers(servers: List<VlessServer>): List<VlessServer> =
    servers.withIndex().sortedBy { (index, server) ->
        (quickSlot(server)?.let { QuickServer.entries.indexOf(it) } ?: 10) * 100 + index
    }.map { it.value }

/** Prefer the persisted node if still present, else the first server in display order. */
fun preferredServer(servers: List<VlessServer>, selectedId: String?): VlessServer? =
    servers.firstOrNull { it.id == selectedId } ?: orderedServers(servers).firstOrNull()
