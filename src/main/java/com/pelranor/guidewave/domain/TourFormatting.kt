package com.pelranor.guidewave.domain

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Форматирование ISO-дат тура для отображения.
 */
internal object TourFormatting {

    /** Дата и время вида «14 апреля 2026 · 18:02». */
    fun dateTime(iso: String?, locale: Locale, zone: ZoneId): String? {
        val instant = parse(iso) ?: return null
        val local = instant.atZoneSameInstant(zone) ?: return null
        // Month names depend on locale.
        return local.format(DateTimeFormatter.ofPattern("d MMMM yyyy · HH:mm", locale))
    }

    /**
     * Длительность в минутах между началом и концом тура.
     * null, если одна из дат отсутствует или не разбирается, либо разница отрицательная.
     */
    fun durationMinutes(startedAt: String?, endedAt: String?): Long? {
        val start = parse(startedAt) ?: return null
        val end = parse(endedAt) ?: return null
        // The result is truncated to whole minutes, so 10:00 to 10:59:59 gives 59. An end before
        // the start gives null.
        return ChronoUnit.MINUTES.between(start, end).takeIf { it >= 0 }
    }

    private fun parse(iso: String?): OffsetDateTime? {
        if (iso == null) return null
        // Strings without an offset, or malformed ones, give null instead of throwing.
        return runCatching { OffsetDateTime.parse(iso) }.getOrNull()
    }
}
