/*
 * Holds the TV screen's text in Russian, English and Arabic, one TvCopy table per language, and
 * picks a table by language code. copyFor maps "ar", "en" and "ru" to their own tables and sends
 * every other code to the Russian one. quickLabel then reads a QuickServer slot's label from
 * whichever table copyFor returned, so callers fetch a table once and pass it along.
 */
package com.ixsato.core

/**
 * Russian table, also the fallback for any unmapped language code. Kotlin binds these arguments by
 * position, so each string lands in the TvCopy parameter at the same index. A new field must be
 * inserted at the same place in all three tables, or every later string shifts onto the wrong
 * label.
 */
private val Ru = TvCopy(
    "ru",

    "Подключение телевизора",
    "Отсканируйте код камерой телефона и нажмите «Старт» в Telegram. Подписка откроется на этом экране.",
    "Ждём подтверждение в Telegram",
    "Ввести ключ вручную",
    "Новый код",

    "Подключить",
    "Отключить",
    "Подключено",
    "Отключено",
    "Подключение",
    "Сервер недоступен — переключаюсь на рабочий...",
    "Сеть недоступна — повторю, когда связь вернётся",

    "Сервер",
    "Отклик",
    "Подписка до",

    "Серверы",
    "Россия — основной",
    "Россия — резерв",
    "ОАЭ",
    "Германия",

    "Настройки",
    "Автопереключение (NOVEX Auto)",
    "Проверка каждые 15 секунд. Если сервер перестаёт отвечать, NOVEX выбирает самый быстрый из доступных.",
    "Умное разделение трафика",
    "Российские банки, Госуслуги и локальные сайты открываются напрямую",
    "Язык",
    "Привязать заново",
    "Выйти",

    "Ключ доступа",
    "Вставьте ссылку подписки, короткий ключ или ссылку vless://.",
    "Сохранить",
    "Назад",

    "Не удалось получить код. Проверьте сеть телевизора.",
    "Не удалось загрузить подписку. Проверьте ключ и сеть.",
    "Вставьте ключ доступа.",
    "Ключ не распознан. Нужна ссылка подписки или vless://.",
    "В подписке нет серверов VLESS.",
    "Не удалось запустить туннель. Проверьте сеть и ключ.",
    "Достигнут лимит устройств. Освободите слот в боте и попробуйте снова.",

    "нет ответа",
    "—",
)

/**
 * English table, with its strings in the same positional order as the Russian one. Its first
 * argument is the code "en", which copyFor also uses to select it.
 */
private val En = TvCopy(
    "en",

    "Connect this TV",
    "Scan the code with your phone and tap Start in Telegram. The subscription opens on this screen.",
    "Waiting for Telegram",
    "Enter a key manually",
    "New code",

    "Connect",
    "Disconnect",
    "Connected",
    "Disconnected",
    "Connecting",
    "Server unreachable — switching to one that works...",
    "Network is down — retrying when it returns",

    "Server",
    "Latency",
    "Subscription until",

    "Servers",
    "Russia Primary",
    "Russia Backup",
    "UAE",
    "Germany",

    "Settings",
    "Auto-switch (NOVEX Auto)",
    "Checked every 15 seconds. If the active server stops answering, NOVEX moves to the fastest one that is up.",
    "Smart split tunneling",
    "Russian banks, Gosuslugi, and local sites open directly.",
    "Language",
    "Pair again",
    "Log out",

    "Access key",
    "Paste a subscription link, a short key, or a vless:// link.",
    "Save",
    "Back",

    "Could not get a code. Check the TV network.",
    "Could not load the subscription. Check the key and the network.",
    "Paste an access key.",
    "That key was not recognized. Use a subscription link or vless://.",
    "The subscription has no VLESS servers.",
    "The tunnel did not start. Check the network and the key.",
    "The device limit is reached. Free a slot in the bot and try again.",

    "no reply",
    "—",
)

/**
 * Arabic table. The text reads right to left on screen, but the arguments keep the same
 * left-to-right parameter order as the other tables.
 */
private val Ar = TvCopy(
    "ar",

    "توصيل هذا التلفاز",
    "امسح الرمز بكاميرا الهاتف واضغط ابدأ في تيليغرام. سيظهر الاشتراك على هذه الشاشة.",
    "بانتظار تيليغرام",
    "إدخال المفتاح يدويًا",
    "رمز جديد",

    "اتصال",
    "قطع الاتصال",
    "متصل",
    "غير متصل",
    "جارٍ الاتصال",
    "الخادم غير متاح — جارٍ التبديل إلى خادم يعمل...",
    "الشبكة غير متاحة — سأعيد المحاولة عند عودتها",

    "الخادم",
    "الاستجابة",
    "الاشتراك حتى",

    "الخوادم",
    "روسيا — الأساسي",
    "روسيا — الاحتياط",
    "الإمارات",
    "ألمانيا",

    "الإعدادات",
    "تبديل تلقائي (NOVEX Auto)",
    "فحص كل 15 ثانية. إذا توقف الخادم الحالي، ينتقل NOVEX إلى أسرع خادم يعمل.",
    "تقسيم ذكي لحركة المرور",
    "تفتح البنوك الروسية وخدمات الدولة والمواقع المحلية مباشرة.",
    "اللغة",
    "إقران من جديد",
    "خروج",

    "مفتاح الوصول",
    "الصق رابط الاشتراك أو مفتاحًا قصيرًا أو رابط vless://.",
    "حفظ",
    "رجوع",

    "تعذر الحصول على رمز. تحقق من شبكة التلفاز.",
    "تعذر تحميل الاشتراك. تحقق من المفتاح والشبكة.",
    "الصق مفتاح الوصول.",
    "لم يُتعرف على المفتاح. استخدم رابط اشتراك أو vless://.",
    "لا توجد خوادم VLESS في الاشتراك.",
    "لم يبدأ النفق. تحقق من الشبكة والمفتاح.",
    "تم بلوغ حد الأجهزة. حرّر مكانًا من البوت ثم أعد المحاولة.",

    "لا رد",
    "—",
)

/**
 * Copy for a locale. Only the languages this app ships are mapped; anything
 * unknown falls back to Russian.
 */
fun copyFor(language: String): TvCopy = when (language) {
    "ar" -> Ar
    "en" -> En
    "ru" -> Ru
    else -> Ru
}

/**
 * This when has no else branch, so it must list every QuickServer value. Adding a value to the
 * enum stops compilation here until a label is mapped for it.
 */
fun quickLabel(copy: TvCopy, slot: QuickServer): String = when (slot) {
    QuickServer.RUSSIA_PRIMARY -> copy.slotRussiaPrimary
    QuickServer.RUSSIA_BACKUP -> copy.slotRussiaBackup
    QuickServer.UAE -> copy.slotUae
    // For example, quickLabel(copyFor("de"), QuickServer.GERMANY) yields the Russian table's
    // slotGermany, because copyFor falls back to Russian for "de".
    QuickServer.GERMANY -> copy.slotGermany
}
