/*
 * Converts between date values and text: the current time as a Timestamp, formatting with a
 * pattern and locale, parsing a date that yields null on failure, and reading a fixed-format
 * date-time as UTC.
 */
package com.selleto.square.utils;

import java.sql.Timestamp;
import java.text.Normalizer;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Locale;

public class DateUtils {
    public static Timestamp now() {
        return Timestamp.from(Instant.now());
    }

    public static String format(Object dateObj, String pattern, Locale locale) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, locale);
        if (dateObj instanceof LocalDate) {
            return formatter.format((LocalDate) dateObj);
        } else if (dateObj instanceof Timestamp) {
            // The Timestamp becomes a wall-clock date-time in the JVM default time zone before
            // formatting.
            return formatter.format(((Timestamp) dateObj).toLocalDateTime());
        } else {
            // Any other type, null included, is rejected.
            throw new IllegalArgumentException();
        }

    }

    public static LocalDate parseDate(String dateStr, String pattern, Locale locale) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, locale);
        // The input is decomposed to NFD and lower-cased in the given locale, so the pattern must
        // match that form.
        String normalizedDateStr = Normalizer.normalize(dateStr, Normalizer.Form.NFD).toLowerCase(locale);
        try {
            return LocalDate.parse(normalizedDateStr, formatter);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Unlike parseDate, malformed input throws DateTimeParseException, and the parsed wall-clock
     * value is taken as UTC.
     */
    public static Timestamp timestampUTC(String valueAsString) {
        DateTimeFormatter fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return Timestamp.from(LocalDateTime.parse(valueAsString, fmt)
                .atZone(ZoneId.of("UTC"))
                .toInstant());
    }
}
