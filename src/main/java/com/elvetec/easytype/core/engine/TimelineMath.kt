package com.elvetec.easytype.core.engine

/**
 * Чистая арифметика байтовой шкалы (без Android).
 */
object TimelineMath {

    /**
     * Clears bit 0, rounding down: 7 becomes 6, and -3 becomes -4.
     */
    fun alignEven(v: Int): Int = v and 1.inv() // выравнивание вниз до чётного байта

    /**
     * Абсолютная байтовая позиция для смещения ms от originByte при bps байт в секунду,
     * выровненная по чётной границе (alignEven). Отрицательный ms означает, что метки нет,
     * и тогда возвращается -1.
     */
    fun msToByte(originByte: Int, ms: Int, bps: Int): Int {
        if (ms < 0) return -1 // метки нет
        // Long math stops ms*bps overflowing Int; 1500 ms at 32000 bps from 100 gives 48100.
        return alignEven(originByte + (ms.toLong() * bps / 1000L).toInt())
    }

    /**
     * Переводит метки начала и конца в байты, зажатые в [0, writeByte].
     * Возвращает (начало или -1, конец или -1, конец с подстановкой fallbackEnd, зажатый в [0, writeByte]).
     */
    fun mapSentence(originByte: Int, beginMs: Int, endMs: Int, bps: Int, writeByte: Int, fallbackEnd: Int):
        Triple<Int, Int, Int> {
        val startRaw = msToByte(originByte, beginMs, bps)
        // coerceIn throws if writeByte is negative, because the range [0, writeByte] is then
        // empty.
        val start = if (startRaw < 0) -1 else startRaw.coerceIn(0, writeByte)
        val endRaw = msToByte(originByte, endMs, bps)
        val end = if (endRaw >= 0) endRaw.coerceIn(0, writeByte) else -1
        // A missing end mark falls back to fallbackEnd, so boundary is never -1.
        val boundary = (if (end >= 0) end else fallbackEnd).coerceIn(0, writeByte)
        return Triple(start, end, boundary)
    }

    /**
     * Речевые слайсы по меткам предложений с запасом padBytes. Если хоть одной метки нет
     * или слайсы получились пустыми, возвращается весь [s0, s1).
     */
    fun planSpeechSlices(sentences: List<SentenceMark>, s0: Int, s1: Int, bufSize: Int, padBytes: Int): List<ByteSpan> {
        val whole = listOf(ByteSpan(s0, s1))
        if (sentences.isEmpty()) return whole
        // One missing mark returns the whole span rather than a partial set of slices.
        if (!sentences.all { it.speechStartByte >= 0 && it.speechEndByte >= 0 }) return whole
        val slices = sentences
            .map {
                ByteSpan(
                    (it.speechStartByte - padBytes).coerceAtLeast(s0),
                    (it.speechEndByte + padBytes).coerceAtMost(minOf(s1, bufSize)),
                )
            }
            .filter { it.start < it.end }
        if (slices.isEmpty()) return whole
        return mergeSpans(slices)
    }

    // ── Чистые операции над диапазонами ──

    /** Пересечение каждого диапазона из spans с [lo, hi), пустые отбрасываются. */
    fun clip(spans: List<ByteSpan>, lo: Int, hi: Int): List<ByteSpan> {
        if (hi <= lo) return emptyList()
        return spans.mapNotNull { span ->
            val start = maxOf(span.start, lo)
            val end = minOf(span.end, hi)
            if (end > start) ByteSpan(start, end) else null
        }
    }

    /** Отсортировать по позиции и слить смежное/перекрывающееся. */
    fun mergeSpans(spans: List<ByteSpan>): List<ByteSpan> {
        val sorted = spans.sortedBy { it.start }
        val out = mutableListOf<ByteSpan>()
        for (span in sorted) {
            val last = out.lastOrNull()
            // "<=" also joins touching spans: [0,4) and [4,8) become [0,8).
            if (last != null && span.start <= last.end) {
                out[out.lastIndex] = ByteSpan(last.start, maxOf(last.end, span.end))
                continue
            }
            out.add(span)
        }
        return out
    }

    /** Части [lo, hi), не покрытые `covered`. */
    fun subtract(lo: Int, hi: Int, covered: List<ByteSpan>): List<ByteSpan> {
        if (hi <= lo) return emptyList()
        val merged = mergeSpans(clip(covered, lo, hi))
        val out = mutableListOf<ByteSpan>()
        var cursor = lo
        for (b in merged) {
            if (b.start > cursor) out.add(ByteSpan(cursor, b.start))
            // maxOf keeps the cursor from moving backwards.
            cursor = maxOf(cursor, b.end)
        }
        if (cursor < hi) out.add(ByteSpan(cursor, hi))
        return out
    }

    /**
     * План загрузки для [s, e): покрытые участки внутри речевых слайсов
     * плюс вся непокрытая часть [s, e), слитые вместе.
     *
     * @param speechSlices речевые слайсы
     * @param coveredRanges уже покрытые диапазоны в произвольном порядке
     */
    fun robustUploadPlan(s: Int, e: Int, speechSlices: List<ByteSpan>,
                         coveredRanges: List<ByteSpan>): List<ByteSpan> {
        if (e <= s) return emptyList()
        val covered = clip(coveredRanges, s, e)
        return mergeSpans(
            speechSlices.flatMap { clip(covered, it.start, it.end) } +
            subtract(s, e, coveredRanges)
        )
    }

    /**
     * Проверяет, что диапазоны, отсортированные по началу, идут от expectStart
     * без дыр и перекрытий и не имеют отрицательной длины. Возвращает null, если
     * всё в порядке, иначе описание ошибки.
     */
    fun checkRangeInvariants(ranges: List<Range>, expectStart: Int = 0): String? {
        var cursor = expectStart
        // An empty list returns null. Two ranges with the same start fail the check as a gap or
        // overlap.
        for (range in ranges.sortedBy { it.startByte }) {
            if (range.startByte != cursor) return "gap/overlap at range ${range.id}: expected start=$cursor got ${range.startByte}"
            if (range.endByte < range.startByte) return "negative range ${range.id}: [${range.startByte},${range.endByte})"
            cursor = range.endByte
        }
        return null
    }
}
