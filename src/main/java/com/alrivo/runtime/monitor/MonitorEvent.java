/*
 * Carries one immutable metric reading and defines the registry of metric kinds it may hold. Each
 * Type constant registers itself under its constant name and its datum name as the class
 * initializes, so valueOf finds it by either. Java deserialization swaps any Type it reads for the
 * registered constant, which keeps identity comparisons and map keys valid. render turns a value
 * into display text chosen by the kind's format, and Ratio is a plain pair of numbers that prints
 * as a fraction.
 */
package com.alrivo.runtime.monitor;

import com.alrivo.runtime.lee.LeeMonitorMetrics;
import com.alrivo.uuid.UUID;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One metric reading: which server reported it, for which entity, of which type, its value and
 * when it was taken.
 */
public class MonitorEvent<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Server id of the readings that the rollup makes across all servers.
     */
    public static final UUID RollupUUID = new UUID("01e2c3ec-0000-0002-8000-000000000002");

    /**
     * Server that took the reading; may be null, which MonitorModel treats as the storing node.
     */
    private final UUID serverID;
    private final UUID entityID;
    private final Type<T> type;
    private final T value;
    /**
     * Milliseconds since the epoch, as System.currentTimeMillis gives; MonitorModel keeps the
     * newest reading by it.
     */
    private final long timeStamp;

    public MonitorEvent(UUID serverID, UUID entityID, Type<T> type, T value, long timeStamp) {
        this.serverID = serverID;
        this.entityID = entityID;
        this.type = type;
        this.value = value;
        this.timeStamp = timeStamp;
    }

    /**
     * Same as the constructor, but T is inferred, so the value must fit the type's class; for
     * example Type.INPUT takes a Long.
     */
    public static <T> MonitorEvent<T> from(UUID serverID, UUID entityID, Type<T> type, T value, long timeStamp) {
        return new MonitorEvent<>(serverID, entityID, type, value, timeStamp);
    }

    public UUID getServerID() {
        return serverID;
    }

    public UUID getEntityID() {
        return entityID;
    }

    public Type<T> getType() {
        return type;
    }

    public T getValue() {
        return value;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    @Override
    public String toString() {
        // Gives, for example, MonitorEvent{INPUT=42, server=..., entity=..., time=...}, with the
        // type shown by its constant name.
        return "MonitorEvent{" + type + "=" + value + ", server=" + serverID + ", entity=" + entityID
                + ", time=" + timeStamp + "}";
    }

    /**
     * A value read as first divided by second.
     */
    public static class Ratio implements Serializable {
        private static final long serialVersionUID = 1L;

        /**
         * Public and mutable; the class only stores the two numbers and never divides them itself.
         */
        public Number first;
        public Number second;

        public Ratio(Number first, Number second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public String toString() {
            // Prints the pair unreduced, for example 3/4 for first 3 and second 4.
            return first + "/" + second;
        }
    }

    /**
     * Picks the branch of render for each type; being private, only this class's constants set it.
     */
    private enum Format {
        COUNT, RATE, PERCENT, TIME, DURATION, TEXT
    }

    /**
     * A metric kind; T is the class of its values. Each kind has a constant name, a datum name
     * (the lower-case, hyphenated key used in monitor data maps), a title and units.
     */
    public static final class Type<T> implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * These registries must be declared before the constants: static fields initialize in
         * textual order, and each constant's constructor puts itself into both maps.
         */
        private static final Map<String, Type<?>> byName = new LinkedHashMap<>();
        /**
         * Keys such as input-rate, so data maps keyed by datum name can be turned back into types.
         */
        private static final Map<String, Type<?>> byDatumName = new LinkedHashMap<>();

        /**
         * Count kinds: their units name what is counted, and MonitorModel sums their values across
         * servers as longs.
         */
        public static final Type<Long> INPUT = new Type<>("INPUT", "Input", "events", Format.COUNT);
        public static final Type<Long> OUTPUT = new Type<>("OUTPUT", "Output", "events", Format.COUNT);
        public static final Type<Long> EVENTS_PER_TIMEPERIOD = new Type<>("EVENTS_PER_TIMEPERIOD",
                "Events Per Time Period", "events", Format.COUNT);
        /**
         * Rate kinds hold per-second Floats, which are summed as floats across servers.
         */
        public static final Type<Float> INPUT_RATE = new Type<>("INPUT_RATE", "Input Rate", "events/sec", Format.RATE);
        public static final Type<Float> OUTPUT_RATE = new Type<>("OUTPUT_RATE", "Output Rate", "events/sec",
                Format.RATE);
        public static final Type<Float> RATE = new Type<>("RATE", "Rate", "events/sec", Format.RATE);
        /**
         * An epoch-millisecond time; its empty units make MonitorModel keep the largest value
         * across servers instead of a sum.
         */
        public static final Type<Long> LATEST_ACTIVITY = new Type<>("LATEST_ACTIVITY", "Latest Activity", "",
                Format.TIME);
        /**
         * Percent units mark a value that MonitorModel averages across servers rather than sums.
         */
        public static final Type<Float> CPU_PER_CORE_PCT = new Type<>("CPU_PER_CORE_PCT", "CPU Per Core", "%",
                Format.PERCENT);
        public static final Type<Float> MEMORY_FREE_PCT = new Type<>("MEMORY_FREE_PCT", "Free Memory", "%",
                Format.PERCENT);
        /**
         * Text values, such as the messages MonitorCollector logs; across servers the one with the
         * later time wins.
         */
        public static final Type<String> LOG_ERROR = new Type<>("LOG_ERROR", "Log Error", "", Format.TEXT);
        public static final Type<String> LOG_WARN = new Type<>("LOG_WARN", "Log Warning", "", Format.TEXT);
        public static final Type<Long> REMOTE_HITS = new Type<>("REMOTE_HITS", "Remote Hits", "hits", Format.COUNT);
        public static final Type<Float> REMOTE_HITS_RATE = new Type<>("REMOTE_HITS_RATE", "Remote Hits Rate",
                "hits/sec", Format.RATE);
        public static final Type<Long> REMOTE_MISSES = new Type<>("REMOTE_MISSES", "Remote Misses", "misses",
                Format.COUNT);
        public static final Type<Float> REMOTE_MISSES_RATE = new Type<>("REMOTE_MISSES_RATE", "Remote Misses Rate",
                "misses/sec", Format.RATE);
        public static final Type<Long> CACHE_CREATED = new Type<>("CACHE_CREATED", "Cache Created", "", Format.TIME);
        public static final Type<Long> CACHE_SIZE = new Type<>("CACHE_SIZE", "Cache Size", "entries", Format.COUNT);
        public static final Type<String> CDC_OPERATION = new Type<>("CDC_OPERATION", "CDC Operations", "",
                Format.TEXT);
        public static final Type<String> TABLE_INFO = new Type<>("TABLE_INFO", "Table Info", "", Format.TEXT);
        public static final Type<String> LAST_EVENT_POSITION = new Type<>("LAST_EVENT_POSITION",
                "Last Event Position", "", Format.TEXT);
        public static final Type<String> LAST_OBSERVED_POSITION = new Type<>("LAST_OBSERVED_POSITION",
                "Last Observed Position", "", Format.TEXT);
        /**
         * A duration in ms; like times, the largest value across servers is kept.
         */
        public static final Type<Long> READ_LAG = new Type<>("READ_LAG", "Read Lag", "ms", Format.DURATION);
        public static final Type<Long> TOTAL_SELECTS = new Type<>("TOTAL_SELECTS", "Total Selects", "selects",
                Format.COUNT);
        public static final Type<Long> TOTAL_NUMBER_OF_RECONNECTS = new Type<>("TOTAL_NUMBER_OF_RECONNECTS",
                "Total Number Of Reconnects", "reconnects", Format.COUNT);
        public static final Type<Long> LAST_KNOWN_RECONNECTION = new Type<>("LAST_KNOWN_RECONNECTION",
                "Last Known Reconnection", "", Format.TIME);
        public static final Type<String> ADAPTER_BASIC = new Type<>("ADAPTER_BASIC", "Adapter Basic", "",
                Format.TEXT);
        public static final Type<String> ADAPTER_DETAIL = new Type<>("ADAPTER_DETAIL", "Adapter Detail", "",
                Format.TEXT);
        public static final Type<Long> NUM_OF_CHECKPOINTS_INJECTED = new Type<>("NUM_OF_CHECKPOINTS_INJECTED",
                "Checkpoints Injected", "checkpoints", Format.COUNT);
        public static final Type<Long> NUM_OF_CHECKPOINTS_RECORDED = new Type<>("NUM_OF_CHECKPOINTS_RECORDED",
                "Checkpoints Recorded", "checkpoints", Format.COUNT);
        public static final Type<Long> NUM_OF_LATE_CHECKPOINTS_INJECTED = new Type<>(
                "NUM_OF_LATE_CHECKPOINTS_INJECTED", "Late Checkpoints Injected", "checkpoints", Format.COUNT);
        public static final Type<Long> NUM_OF_LATE_CHECKPOINTS_RECORDED = new Type<>(
                "NUM_OF_LATE_CHECKPOINTS_RECORDED", "Late Checkpoints Recorded", "checkpoints", Format.COUNT);
        public static final Type<Long> TIME_TAKEN_FOR_LAST_CHECKPOINT = new Type<>("TIME_TAKEN_FOR_LAST_CHECKPOINT",
                "Time Taken For Last Checkpoint", "ms", Format.DURATION);
        public static final Type<Long> TIME_TAKEN_FOR_LAST_LATE_CHECKPOINT = new Type<>(
                "TIME_TAKEN_FOR_LAST_LATE_CHECKPOINT", "Time Taken For Last Late Checkpoint", "ms", Format.DURATION);
        public static final Type<Long> LAST_CHECKPOINT_TIME = new Type<>("LAST_CHECKPOINT_TIME",
                "Last Checkpoint Time", "", Format.TIME);
        public static final Type<Long> LAST_LATE_CHECKPOINT_TIME = new Type<>("LAST_LATE_CHECKPOINT_TIME",
                "Last Late Checkpoint Time", "", Format.TIME);
        public static final Type<String> CHECKPOINT_STATUS = new Type<>("CHECKPOINT_STATUS", "Checkpoint Status", "",
                Format.TEXT);
        public static final Type<String> FIRST_RECORDED_CHECKPOINT = new Type<>("FIRST_RECORDED_CHECKPOINT",
                "First Recorded Checkpoint", "", Format.TEXT);
        public static final Type<String> PREVIOUS_CHECKPOINT = new Type<>("PREVIOUS_CHECKPOINT",
                "Previous Checkpoint", "", Format.TEXT);
        public static final Type<String> CURRENT_CHECKPOINT = new Type<>("CURRENT_CHECKPOINT", "Current Checkpoint",
                "", Format.TEXT);

        /**
         * Its values are LeeMonitorMetrics objects, which MonitorModel merges with their rollup
         * method rather than by units.
         */
        public static final Type<LeeMonitorMetrics> LAG_END2END = new Type<>("LAG_END2END", "Lag End-to-End", "",
                Format.TEXT);

        private final String name;
        private final String title;
        private final String units;
        private final Format format;

        /**
         * Private, so the constants here are the only types; registering in the constructor is
         * what lets valueOf and readResolve see them.
         */
        private Type(String name, String title, String units, Format format) {
            this.name = name;
            this.title = title;
            this.units = units;
            this.format = format;
            // A second type with the same name would replace the first in the registry.
            byName.put(name, this);
            byDatumName.put(getDatumName(), this);
        }

        public String name() {
            return name;
        }

        public String getTitle() {
            return title;
        }

        public String getUnits() {
            return units;
        }

        /**
         * Derived on each call, for example INPUT_RATE gives input-rate; Locale.ROOT keeps
         * lower-casing the same under any default locale.
         */
        public String getDatumName() {
            return name.toLowerCase(Locale.ROOT).replace('_', '-');
        }

        /**
         * Formats a value of this type for display.
         */
        public String render(Object value) {
            // A missing value renders as null rather than text, so callers can tell it apart from
            // a formatted zero.
            if (value == null) {
                return null;
            }
            switch (format) {
                case COUNT:
                    // Whole numbers with grouping, for example 1234567 gives 1,234,567 in an
                    // English default locale; a value that is not a Number throws
                    // ClassCastException.
                    return new DecimalFormat("#,##0").format(((Number) value).longValue());
                case RATE:
                    // Up to two decimals with trailing zeros dropped, for example 1234.5 gives
                    // 1,234.5.
                    return new DecimalFormat("#,##0.##").format(((Number) value).doubleValue());
                case PERCENT:
                    // No grouping, then a percent sign, for example 42.5 gives 42.5%.
                    return new DecimalFormat("0.##").format(((Number) value).doubleValue()) + "%";
                case TIME:
                    // Reads the number as epoch milliseconds and prints it in the JVM's default
                    // time zone; a new formatter per call means none is shared between threads.
                    return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(((Number) value).longValue()));
                case DURATION:
                    return ((Number) value).longValue() + " ms";
                default:
                    // TEXT values print through String.valueOf, which uses the value's own
                    // toString.
                    return String.valueOf(value);
            }
        }

        /**
         * Looks a type up by its constant name or its datum name; null when no type has that name.
         */
        public static Type<?> valueOf(String name) {
            // Constant names are tried first, so INPUT_RATE and input-rate find the same type;
            // null when neither map has the key.
            Type<?> type = byName.get(name);
            if (type == null) {
                type = byDatumName.get(name);
            }
            return type;
        }

        /**
         * Java serialization calls this after reading a Type, so the caller gets the registered
         * constant and not a second object. Type does not override equals, so comparisons and map
         * keys rely on that identity. An unknown name fails the read.
         */
        private Object readResolve() throws ObjectStreamException {
            Type<?> type = valueOf(name);
            if (type == null) {
                throw new java.io.InvalidObjectException("No monitor event type " + name);
            }
            return type;
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
