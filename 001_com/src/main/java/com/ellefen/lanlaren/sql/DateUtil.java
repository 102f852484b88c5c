package com.ellefen.lanlaren.sql;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Date;

import com.ellefen.lanlaren.error.AdapterException;
import com.ellefen.lanlaren.error.ErrorFactory;

/** Date parsing of the SQL layer. */
public final class DateUtil {
    private DateUtil() {
    }

    /**
     * Parses an ISO date (yyyy-MM-dd) to midnight of that day in the JVM's zone, as
     * java.sql.Date values are kept.
     */
    public static Date parseDate(String text) throws AdapterException {
        try {
            LocalDate date = LocalDate.parse(text.trim());
            return Date.from(date.atStartOfDay(ZoneId.systemDefault()).toInstant());
        } catch (DateTimeParseException e) {
            throw ErrorFactory.create(ErrorFactory.INVALID_DATE, text);
        }
    }
}
