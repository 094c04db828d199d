/*
 * Maps a timestamp onto fixed calendar windows of one minute, 5 or 15 minutes, an hour, a day or a
 * month, using the JVM's default time zone and locale. Each public method copies the epoch millis
 * into a new Calendar and truncates it to the window start through the chained truncate helpers.
 * It then optionally adds one window length and returns millis or a formatted label. No Calendar
 * is kept between calls, so the constants share no mutable state.
 */
package com.alrivo.metering.tasks;

import com.alrivo.metering.common.MeteringException;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public enum TaskSchedule{
    Monthly,
    Daily,
    Hourly,
    Every15thMinute,
    Every5thMinute,
    EveryMinute;

    /**
     * The truncate helpers mutate and return the same Calendar, and each first calls the next
     * finer helper, so all smaller fields are zeroed before its own field is set.
     */
    private Calendar truncateToSecond(Calendar cal) {
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private Calendar truncateToMinute(Calendar cal) {
        truncateToSecond(cal);
        cal.set(Calendar.SECOND, 0);
        return cal;
    }

    private Calendar truncateTo5thMinute(Calendar cal) {
        truncateToMinute(cal);
        int min = cal.get(Calendar.MINUTE);
        // Rounds down to a multiple of 5, e.g. minute 37 becomes 37 - 2 = 35; the 15-minute helper
        // below turns 37 into 37 - 7 = 30.
        cal.set(Calendar.MINUTE, min - (min % 5));
        return cal;
    }

    private Calendar truncateTo15thMinute(Calendar cal) {
        truncateToMinute(cal);
        int min = cal.get(Calendar.MINUTE);
        cal.set(Calendar.MINUTE, min - (min % 15));
        return cal;
    }

    private Calendar truncateToHour(Calendar cal) {
        truncateToMinute(cal);
        cal.set(Calendar.MINUTE, 0);
        return cal;
    }

    private Calendar truncateToDay(Calendar cal) {
        truncateToHour(cal);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal;
    }

    private Calendar truncateToMonth(Calendar cal) {
        truncateToDay(cal);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return cal;
    }

    /**
     * Picks the truncation for this constant; all six constants have a case, so the default branch
     * is not reached by them.
     */
    private Calendar startOfSchedule(Calendar cal) {
        switch(this) {
            case EveryMinute:
                cal = truncateToMinute(cal);
                break;
            case Every5thMinute:
                cal = truncateTo5thMinute(cal);
                break;
            case Every15thMinute:
                cal = truncateTo15thMinute(cal);
                break;
            case Hourly:
                cal = truncateToHour(cal);
                break;
            case Daily:
                cal = truncateToDay(cal);
                break;
            case Monthly:
                cal = truncateToMonth(cal);
                break;
            default:
                throw new MeteringException("Unrecognized Metering Schedule");
        }
        return cal;
    }

    /**
     * Calendar.add carries into larger fields, e.g. 23:00 plus one hour becomes 00:00 of the next
     * day, and a truncated month start on the 1st plus one month lands on the 1st of the following
     * month.
     */
    private Calendar addScheduleDuration(Calendar cal) {
        switch(this) {
            case EveryMinute:
                cal.add(Calendar.MINUTE, 1);
                break;
            case Every5thMinute:
                cal.add(Calendar.MINUTE, 5);
                break;
            case Every15thMinute:
                cal.add(Calendar.MINUTE, 15);
                break;
            case Hourly:
                cal.add(Calendar.HOUR_OF_DAY, 1);
                break;
            case Daily:
                cal.add(Calendar.DAY_OF_MONTH, 1);
                break;
            case Monthly:
                cal.add(Calendar.MONTH, 1);
                break;
            default:
                throw new MeteringException("Unrecognized Metering Schedule");
        }
        return cal;
    }

    public long startOfSchedule(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal = startOfSchedule(cal);
        return cal.getTimeInMillis();
    }

    /**
     * Returns the exclusive end of the window holding the timestamp, e.g. Every15thMinute at
     * 10:37:12.500 truncates to 10:30:00.000 and ends at 10:45:00.000.
     */
    public long endOfSchedule(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal = startOfSchedule(cal);
        cal = addScheduleDuration(cal);
        return cal.getTimeInMillis();
    }

    /**
     * With the example above this is 10:45:00.000 minus 10:37:12.500, or 467,500 ms; the end
     * always lies after the timestamp, so the result is positive.
     */
    public long millisToNextSchedule(long timestamp) {
        return endOfSchedule(timestamp) - timestamp;
    }

    /**
     * Fixed window lengths in millis, independent of the calendar; Monthly has no case and reaches
     * the default, which throws MeteringException.
     */
    public long millisBetweenSchedule() {
        long millis;
        switch (this) {
            case EveryMinute:
                millis = 60_000;
                break;
            case Every5thMinute:
                millis = 300_000;
                break;
            case Every15thMinute:
                millis = 900_000;
                break;
            case Hourly:
                millis = 3600_000;
                break;
            case Daily:
                // 24 * 3,600,000 = 86,400,000, which fits in int before widening to long.
                millis = 24 * 3600_000;
                break;
            default:
                throw new MeteringException("Unrecognized Metering Schedule");
        }
        return millis;
    }

    /**
     * The label describes the window start, not the raw timestamp; a new SimpleDateFormat per call
     * avoids sharing that non-thread-safe formatter, and month names follow the default locale.
     */
    public String scheduleLabel(long timestamp) {
        String label;
        Date dt = new Date(startOfSchedule(timestamp));
        switch (this) {
            case EveryMinute:
            case Every5thMinute:
            case Every15thMinute:
                label = new SimpleDateFormat("h:mm a, MMMM d, yyyy").format(dt);
                break;
            case Hourly:
                label = new SimpleDateFormat("h a, MMMM d, yyyy").format(dt);
                break;
            case Daily:
                label = new SimpleDateFormat("MMMM d, yyyy").format(dt);
                break;
            case Monthly:
                label = new SimpleDateFormat("MMMM, yyyy").format(dt);
                break;
            default:
                throw new MeteringException("Unrecognized Metering Schedule");
        }
        return label;
    }
}
