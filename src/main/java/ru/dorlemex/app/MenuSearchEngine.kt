package ru.dorlemex.app

import java.util.Locale

/**
 * Локальный поиск по комбо и товарам меню.
 *
 * Что умеет:
 * - совпадения по началу слов и по подстроке названия;
 * - запрос на неверной раскладке (ghbdtn -> привет) и транслитом (chizburger -> чизбургер);
 * - множественное число и падежи (маргариты -> маргарита) через грубую стеммизацию;
 * - товары раздела "бургеры" находятся по слову "бургер"
 *   (название раздела индексируется отдельным весом);
 * - строгий приоритет: сначала совпадения с названием, раздел и состав
 *   ("молоко", "грибы") весят меньше.
 *
 * Результат должен содержать все слова запроса; при равном счёте сохраняется исходный порядок.
 */
object MenuSearchEngine {

    /** Раскладка QWERTY -> ЙЦУКЕН для исправления запроса, набранного не в той раскладке. */
    private val qwertyToRu = mapOf(
        'q' to 'й', 'w' to 'ц', 'e' to 'у', 'r' to 'к', 't' to 'е', 'y' to 'н',
        'u' to 'г', 'i' to 'ш', 'o' to 'щ', 'p' to 'з', '[' to 'х', ']' to 'ъ',
        'a' to 'ф', 's' to 'ы', 'd' to 'в', 'f' to 'а', 'g' to 'п', 'h' to 'р',
        'j' to 'о', 'k' to 'л', 'l' to 'д', ';' to 'ж', '\'' to 'э',
        'z' to 'я', 'x' to 'ч', 'c' to 'с', 'v' to 'м', 'b' to 'и', 'n' to 'т',
        'm' to 'ь', ',' to 'б', '.' to 'ю', '`' to 'ё'
    )
    /**
     * qwertyToRu values are all distinct, so this inverse loses no key.
     */
    private val ruToQwerty = qwertyToRu.entries.associate { it.value to it.key }

    /**
     * Транслитерация запроса latin -> cyrillic: "chizburger" -> "чизбургер".
     * Правила проверяются по порядку, более длинные сочетания — первыми.
     */
    private val translitRules = listOf(
        "shch" to "щ", "sch" to "ш", "tch" to "ч", "sh" to "ш", "ch" to "ч", "zh" to "ж",
        "kh" to "х", "ts" to "ц", "tz" to "ц", "zz" to "цц",
        "ph" to "ф", "th" to "т", "gh" to "г", "ck" to "к", "qu" to "кв", "wh" to "в",
        "ya" to "я", "yu" to "ю", "yo" to "е", "ye" to "е", "ee" to "и", "oo" to "у",
        "ou" to "у", "ce" to "се", "ci" to "си", "cy" to "си",
        "a" to "а", "b" to "б", "c" to "к", "d" to "д", "e" to "е", "f" to "ф",
        "g" to "г", "h" to "х", "i" to "и", "j" to "дж", "k" to "к", "l" to "л",
        "m" to "м", "n" to "н", "o" to "о", "p" to "п", "q" to "к", "r" to "р",
        "s" to "с", "t" to "т", "u" to "у", "v" to "в", "w" to "в", "x" to "кс",
        "y" to "и", "z" to "з"
    )

    /** Служебные слова, не участвующие в поиске. */
    private val stopWords = setOf(
        "и", "в", "во", "с", "со", "на", "из", "по", "для", "к", "у", "о", "а"
    )

    /** Русские окончания для грубой стеммизации (порядок — от длинных к коротким). */
    private val ruSuffixes = listOf(
        "иями", "ями", "ами", "ого", "его", "ому", "ему", "ыми", "ими",
        "ая", "яя", "ое", "ее", "ые", "ие", "ыи", "ии", "ои", "еи", "ую", "юю",
        "ом", "ем", "ам", "ям", "ах", "ях", "ов", "ев", "ей", "ой", "ий", "ый",
        "а", "я", "о", "е", "ы", "и", "у", "ю", "ь"
    )

    /**
     * Полный поиск по уже загруженным данным меню.
     *
     * @return найденные комбо и товары, отсортированные по релевантности; исправленный
     * запрос, если сработала смена раскладки; либо подсказки, если ничего не найдено
     */
    fun search(
        query: String,
        items: List<MenuItemDto>,
        combos: List<ComboRuleDto>,
        categoriesById: Map<String, MenuCategoryDto>,
    ): MenuSearchResult {
        val queryTokens = tokenizeQuery(query)
        // A query with no words returns an empty result without suggestions.
        if (queryTokens.isEmpty()) {
            return MenuSearchResult()
        }

        val entries = buildEntries(items, combos, categoriesById)
        val ranked = rank(queryTokens, entries)
        if (ranked.isNotEmpty()) {
            return MenuSearchResult(ranked)
        }

        // Пользователь мог задеть неверную раскладку (ghbdtn=привет, vj=мо).
        val switched = switchLayout(query)
        if (switched != null) {
            // A Cyrillic query switched to Latin is transliterated back to Cyrillic by
            // tokenizeQuery.
            val switchedRanked = rank(tokenizeQuery(switched), entries)
            if (switchedRanked.isNotEmpty()) {
                return MenuSearchResult(
                    switchedRanked,
                    switched.trim().replace(Regex("\\s+"), " "),
                )
            }
        }

        // Ничего не найдено — подсказываем до 3 названий активных товаров,
        // которых нет в наличии, но название которых подходит под запрос.
        val suggestions = items
            .asSequence()
            .filter { it.active && !it.inStock }
            .distinctBy { it.name }
            .filter { item ->
                val nameWords = wordsOf(item.name)
                val nameTokens = nameWords + nameWords.mapNotNull { transliterateWord(it) }
                // Suggestions use the original query tokens and only prefix matches on name words.
                // Substring, section and details are not checked here.
                queryTokens.all { qt ->
                    nameTokens.any { it.startsWith(qt.text) || (qt.stem != null && it.startsWith(qt.stem)) }
                }
            }
            .take(3)
            .map { it.name }
            .toList()

        return MenuSearchResult(soldOut = suggestions)
    }

    /** Сборка индекса поиска: сначала комбо, затем доступные к заказу товары. */
    private fun buildEntries(
        items: List<MenuItemDto>,
        combos: List<ComboRuleDto>,
        categoriesById: Map<String, MenuCategoryDto>,
    ): List<IndexedEntry> = buildList {
        // Combos are added first, and order equals their position in the list. On an equal score,
        // combos rank before items, and items keep their input order.
        combos.forEach { combo ->
            val details = listOfNotNull(combo.description, "комбо").joinToString(" ")
            add(
                makeEntry(
                    target = MenuSearchTarget.Combo(combo),
                    order = size,
                    rawName = combo.name,
                    sectionWords = listOf("комбо"),
                    detailsText = details,
                )
            )
        }
        // Items failing isOrderable are never indexed. The suggestions below draw from the full
        // items list instead.
        items.filter { it.isOrderable }.forEach { item ->
            val sectionWords = wordsOf(categoriesById[item.categoryId]?.name.orEmpty())
            val details = (listOfNotNull(item.description, item.composition) +
                item.activeSizes.map { it.name } +
                item.tags.map { it.name }
            ).joinToString(" ")
            add(
                makeEntry(
                    target = MenuSearchTarget.Item(item),
                    order = size,
                    rawName = item.name,
                    sectionWords = sectionWords,
                    detailsText = details,
                )
            )
        }
    }

    private fun makeEntry(
        target: MenuSearchTarget,
        order: Int,
        rawName: String,
        sectionWords: List<String>,
        detailsText: String,
    ): IndexedEntry {
        val normalizedName = normalize(rawName)
        val nameTokens = splitNormalized(normalizedName)
        val nameTranslit = nameTokens.mapNotNull { transliterateWord(it) }
        // The lead words are the first name word plus its transliteration. An empty name gives no
        // lead words, so no entry scores 10.
        val lead = nameTokens.firstOrNull()?.let { listOfNotNull(it, transliterateWord(it)) }.orEmpty()
        return IndexedEntry(
            target = target,
            order = order,
            name = (listOf(normalizedName) + nameTranslit).joinToString(" "),
            leadWords = lead,
            nameWords = nameTokens + nameTranslit,
            sectionWords = sectionWords,
            detailWords = wordsOf(detailsText),
        )
    }

    /** Ранжирование: все токены запроса, затем строгий приоритет свойств. */
    private fun rank(queryTokens: List<QueryToken>, entries: List<IndexedEntry>): List<MenuSearchTarget> {
        val matches = entries.mapNotNull { entry ->
            var score = 0
            // Any query word scoring 0 drops the entry. Otherwise the scores add up. Example:
            // "маргарита сыр" can give 10 + 4 = 14.
            for (qt in queryTokens) {
                val tokenScore = scoreToken(qt, entry)
                if (tokenScore <= 0) {
                    return@mapNotNull null // фильтрация: все слова запроса
                }
                score += tokenScore
            }
            entry to score
        }

        return matches
            .sortedWith(compareByDescending<Pair<IndexedEntry, Int>> { it.second }.thenBy { it.first.order })
            .map { it.first.target }
    }

    /**
     * Счёт для одного слова запроса: считаем по точной форме, при слабом
     * совпадении — и по грубо стеммизованной ("маргариты" -> "маргарит" ->
     * "маргарита") с небольшим штрафом за неточность.
     */
    private fun scoreToken(token: QueryToken, entry: IndexedEntry): Int {
        val exact = scoreWord(token.text, entry)
        // The stem is only tried when the exact form did not hit a name word (below 8). The -1
        // keeps an exact match ahead of an equal stemmed one. Example: "маргариты" scores 0
        // exactly, but its stem "маргарит" hits the lead word for 10-1=9.
        if (exact >= 8 || token.stem == null) return exact
        val stemmed = scoreWord(token.stem, entry)
        return maxOf(exact, stemmed - 1)
    }

    /** Строго по свойствам: название > раздел > состав. */
    private fun scoreWord(text: String, entry: IndexedEntry): Int = when {
        // Only the first matching rule counts, so the order of these branches sets the priority.
        entry.leadWords.any { it.startsWith(text) } -> 10   // первое слово названия
        entry.nameWords.any { it.startsWith(text) } -> 8    // любое слово названия
        // The ≥4 length limit keeps short fragments from matching inside names. Since name also
        // holds transliterated words, "бургер" scores 6 against "чизбургер".
        text.length >= 4 && entry.name.contains(text) -> 6  // подстрока названия
        entry.sectionWords.any { it.startsWith(text) } -> 5 // товары раздела по слову раздела
        entry.detailWords.any { it.startsWith(text) } -> 4  // состав / описание / размеры / теги
        else -> 0
    }

    private data class QueryToken(val text: String, val stem: String?)

    private fun tokenizeQuery(query: String): List<QueryToken> {
        val words = wordsOf(query)
        val significant = words.filterNot { it in stopWords }
        // Если все слова — служебные ("и в"), ищем по ним как есть.
        val source = significant.ifEmpty { words }
        return source.flatMap { word ->
            val translit = transliterateWord(word)
            when {
                // A pure a-z word is always replaced by its Cyrillic transliteration, never kept
                // in Latin. This is why makeEntry also stores transliterated name words.
                translit != null && translit != word -> listOf(
                    QueryToken(translit, stemRu(translit)),
                )
                else -> listOf(QueryToken(word, stemRu(word)))
            }
        }
    }

    /**
     * ё becomes е before the regex runs, so it is not treated as a separator. Everything except
     * a-z, а-я and digits turns into a single space. Example: "Пицца «Маргарита»" gives "пицца
     * маргарита".
     */
    private fun normalize(text: String): String = text.lowercase(ruLocale)
        .replace('ё', 'е')
        .replace(Regex("[^a-zа-я0-9]+"), " ")
        .trim()

    private fun splitNormalized(normalized: String): List<String> =
        if (normalized.isEmpty()) emptyList() else normalized.split(' ').filter { it.isNotEmpty() }

    private fun wordsOf(text: String): List<String> = splitNormalized(normalize(text))

    /** Грубая стеммизация кириллических слов для поиска по падежам/числам. */
    private fun stemRu(word: String): String? {
        if (word.length < 4 || word.any { it !in '\u0400'..'\u04FF' }) return null
        for (suffix in ruSuffixes) {
            // The first listed suffix that fits wins, and the stem keeps at least 3 characters.
            // Example: "грибами" gives "гриб".
            if (word.endsWith(suffix) && word.length - suffix.length >= 3) {
                return word.dropLast(suffix.length)
            }
        }
        return null
    }

    private fun transliterateWord(word: String): String? {
        if (word.isEmpty() || word.any { it !in 'a'..'z' }) return null
        val out = StringBuilder()
        var index = 0
        while (index < word.length) {
            // The first rule in list order wins, so longer combinations must stay earlier.
            // Example: "chizburger" → ч,и,з,б,у,р,г,е,р = "чизбургер".
            val rule = translitRules.firstOrNull { word.startsWith(it.first, index) }
            if (rule != null) {
                out.append(rule.second)
                index += rule.first.length
            } else {
                out.append(word[index])
                index += 1
            }
        }
        return out.toString()
    }

    /**
     * Оба направления раскладки. Возвращает null, если в тексте нет букв
     * или буквы не относятся целиком к одной из раскладок.
     */
    private fun switchLayout(input: String): String? {
        val text = input.lowercase(ruLocale)
        val letters = text.filter { it.isLetter() }
        if (letters.isEmpty()) return null
        val map = when {
            letters.all { it in qwertyToRu } -> qwertyToRu
            letters.all { it in ruToQwerty } -> ruToQwerty
            else -> return null
        }
        // Every character that is a key of the chosen map is converted, including punctuation such
        // as ',' and '.', which become 'б' and 'ю'.
        return text.map { map[it] ?: it }.joinToString("")
    }

    internal data class IndexedEntry(
        val target: MenuSearchTarget,
        val order: Int,
        /** Нормализованное название (+ транслит его слов) — для совпадений по подстроке. */
        val name: String,
        val leadWords: List<String>,
        val nameWords: List<String>,
        val sectionWords: List<String>,
        val detailWords: List<String>,
    )

    /**
     * A fixed locale keeps lowercasing independent of the device locale.
     */
    private val ruLocale = Locale("ru", "RU")
}
