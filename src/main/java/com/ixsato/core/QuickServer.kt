package com.ixsato.core

/** The fixed locations that subscription nodes are classified into. */
enum class QuickServer { RUSSIA_PRIMARY, RUSSIA_BACKUP, UAE, GERMANY }
