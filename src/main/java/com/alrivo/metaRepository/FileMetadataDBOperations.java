package com.alrivo.metaRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helpers shared by the file metadata side stores: deep copies of stored objects and the day
 * bounds of date filters. The class is also the lock under which those stores build their entity
 * managers.
 */
public class FileMetadataDBOperations {

    private static final Logger logger = LogManager.getLogger(FileMetadataDBOperations.class);

    /**
     * Dates in filters are days, as in 2024-03-31.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE;

    /**
     * A deep copy by Java serialization; null when the object cannot be written or read back.
     */
    public static Object cloneObject(Object obj) {
        // The object and everything it reaches must be Serializable, or the result is null, so
        // callers must check for it. A null object gives null.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
                oos.writeObject(obj);
            }
            try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
                return ois.readObject();
            }
        } catch (IOException | ClassNotFoundException e) {
            logger.warn("Cannot copy {}", obj, e);
            return null;
        }
    }

    /**
     * The epoch milliseconds at which the given day starts in this server's time zone.
     */
    public static Long getTimeStampFromDate(String date) {
        try {
            // A null date throws NullPointerException, not IllegalArgumentException. Example:
            // "2024-03-31" in UTC gives 1711843200000.
            return LocalDate.parse(date.trim(), DATE_FORMAT).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Date " + date + " is not of the form yyyy-MM-dd", e);
        }
    }

    /**
     * The day after the given one, in the same form.
     */
    public static String moveToNextDay(String date) {
        try {
            // Month and year ends roll over, so "2024-02-28" gives "2024-02-29" and "2024-12-31"
            // gives "2025-01-01".
            return LocalDate.parse(date.trim(), DATE_FORMAT).plusDays(1).format(DATE_FORMAT);
        } catch (DateTimeParseException e) {
            throw new IllegalArgumentException("Date " + date + " is not of the form yyyy-MM-dd", e);
        }
    }
}
